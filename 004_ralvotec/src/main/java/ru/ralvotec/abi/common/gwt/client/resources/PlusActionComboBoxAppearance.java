/*
 * Combo box appearance that replaces the three ellipsis trigger images (normal, focus and hover)
 * with plus images. It passes a resources bundle built by GWT to the
 * DefaultActionComboBoxAppearance constructor.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public class PlusActionComboBoxAppearance extends DefaultActionComboBoxAppearance {

    public interface PlusActionComboBoxResources extends ActionComboBoxResources {

        @Source("triggerPlus.png")
        @Override
        ImageResource triggerEllipsis();


        @Source("triggerPlusFocus.png")
        @Override
        ImageResource triggerEllipsisFocus();


        @Source("triggerPlusOver.png")
        @Override
        ImageResource triggerEllipsisOver();

    }

    /**
     * Creating the subtype bundle here makes the base appearance draw the overridden plus images.
     */
    public PlusActionComboBoxAppearance() {
        super(GWT.<PlusActionComboBoxResources> create(PlusActionComboBoxResources.class));
    }


}
