/*
 * Injects the properties grid stylesheet on first use of INSTANCE and exposes its single class
 * name, parentHasValues.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.theme.base.client.tree.TreeBaseAppearance;

public interface StimatePropertiesGridResources extends ClientBundle {

    public static final StimatePropertiesGridResources INSTANCE = GWT.create(StimatePropertiesGridResources.class);
    public static boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};

    /**
     * Importing TreeBaseStyle lets the stylesheet refer to the tree appearance's class names, so
     * parentHasValues rules can be scoped to tree elements.
     */
    @Source("StimatePropertiesGridStyle.css")
    @CssResource.Import(TreeBaseAppearance.TreeBaseStyle.class)
    StimatePropertiesGridStyle css();

    public interface StimatePropertiesGridStyle extends CssResource {

        String parentHasValues();
    }
}
