/*
 * Builds the boxed status widget's appearance from a generated bundle whose stylesheet layers
 * BlueBoxStatus.css over the base Status.css and whose loading icon comes from the base grid
 * package. The no-argument constructor creates both bundle and template through GWT.create; the
 * two-argument one takes them from the caller.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.status;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.status.BoxStatusBaseAppearance;
import com.sencha.gxt.widget.core.client.Status;

public class AbiBoxStatusAppearance extends BoxStatusBaseAppearance implements Status.BoxStatusAppearance {

    public interface BlueBoxStatusResources extends BoxStatusResources, ClientBundle {

        /**
         * The return type is narrowed to BlueBoxStatusStyle so the class names declared below are
         * reachable from this bundle's style.
         */
        @Override
        @Source({"com/sencha/gxt/theme/base/client/status/Status.css", "BlueBoxStatus.css"})
        BlueBoxStatusStyle style();

        @Source("com/sencha/gxt/theme/base/client/grid/loading.gif")
        ImageResource loading();
    }

    /**
     * Each accessor returns the CSS class name for the matching selector in the merged
     * stylesheets.
     */
    public interface BlueBoxStatusStyle extends BoxStatusStyle {

        String status();

        String statusIcon();

        String statusText();

        String statusBox();

    }

    public AbiBoxStatusAppearance() {
        this(GWT.<BlueBoxStatusResources>create(BlueBoxStatusResources.class),
             GWT.<BoxTemplate>create(BoxTemplate.class));
    }

    public AbiBoxStatusAppearance(BlueBoxStatusResources resources, BoxTemplate template) {
        super(resources, template);
    }

}
