/*
 * Window appearance for the login window. The parent gets a nested-div frame built from this
 * bundle's border images. The header appearance uses a style compiled from the base GXT header
 * stylesheet followed by the login-specific one. GWT.create yields compile-time generated
 * implementations of the resource interfaces.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.frame.NestedDivFrame;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.window.AbiWindowAppearance;

public class AbiLoginWindowAppearance extends AbiWindowAppearance {

    public interface LoginWindowResources extends AbiWindowDivFrameResources, ClientBundle {

        /**
         * Tiled along x only; topRightBorder below tiles in both directions.
         */
        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        ImageResource topBorder();

        ImageResource topLeftBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource topRightBorder();

    }

    public interface AbiLoginWindowHeaderResources extends HeaderDefaultAppearance.HeaderResources, AbiCommonResources {

        @Override
        @Source({"com/sencha/gxt/theme/base/client/widget/Header.css", "AbiLoginWindowHeader.css"})
        AbiLoginWindowHeaderStyle style();

    }

    /**
     * Adds no class names; it only gives the login header style its own type.
     */
    public interface AbiLoginWindowHeaderStyle extends HeaderDefaultAppearance.HeaderStyle {
    }

    public AbiLoginWindowAppearance() {
        super(new NestedDivFrame(GWT.<LoginWindowResources>create(LoginWindowResources.class)));
    }

    @Override
    public HeaderDefaultAppearance getHeaderAppearance() {
        // A new appearance and resource instance is built on each call; nothing is cached.
        return new HeaderDefaultAppearance(GWT.<AbiLoginWindowHeaderResources>create(AbiLoginWindowHeaderResources.class));
    }

}
