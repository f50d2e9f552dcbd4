/*
 * Gives the plain status widget a look built from a generated bundle that layers BlueStatus.css
 * over the base status stylesheet. The no-argument constructor creates both the bundle and the
 * template through GWT.create.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.status;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.status.StatusDefaultAppearance;

public class AbiStatusAppearance extends StatusDefaultAppearance {

    public interface BlueStatusResources extends StatusResources, ClientBundle {

        @Source({"com/sencha/gxt/theme/base/client/status/Status.css", "BlueStatus.css"})
        StatusStyle style();

        /**
         * The loading icon is taken from the base theme's grid package rather than from a local
         * image.
         */
        @Source("com/sencha/gxt/theme/base/client/grid/loading.gif")
        ImageResource loading();
    }

    public AbiStatusAppearance() {
        this(GWT.<BlueStatusResources> create(BlueStatusResources.class), GWT.<Template> create(Template.class));
    }

    public AbiStatusAppearance(BlueStatusResources resources, Template template) {
        super(resources, template);
    }
}
