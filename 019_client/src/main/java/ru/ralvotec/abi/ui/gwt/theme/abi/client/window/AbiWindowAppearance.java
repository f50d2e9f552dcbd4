/*
 * Builds the framed-panel look for GXT windows from GWT client bundles: window CSS, a nested-div
 * frame with border images, and a header style. The constructors form a chain. The no-argument
 * form creates the window bundle, and the one-argument resources form adds a nested div frame
 * built from AbiWindowDivFrameResources. Both end in the base constructor with a generated
 * FramedPanelTemplate. The style that the base class holds is read back by ghostClass, which casts
 * it to BlueWindowStyle.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.window;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.frame.CollapsibleFrame;
import com.sencha.gxt.theme.base.client.frame.NestedDivFrame;
import com.sencha.gxt.theme.base.client.panel.ContentPanelBaseAppearance;
import com.sencha.gxt.theme.base.client.panel.FramedPanelBaseAppearance;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;
import com.sencha.gxt.widget.core.client.Window;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.panel.AbiFramedPanelAppearance;

public class AbiWindowAppearance extends FramedPanelBaseAppearance implements Window.WindowAppearance {
    public AbiWindowAppearance() {
        this((AbiWindowResources)GWT.create(AbiWindowResources.class));
    }

    public AbiWindowAppearance(AbiWindowResources resources) {
        // The frame bundle is created through GWT.create and cast to the base frame resources
        // type, so the nested div frame draws with these border images and the merged frame CSS.
        this(resources, new NestedDivFrame((NestedDivFrame.NestedDivFrameResources)GWT.create(AbiWindowDivFrameResources.class)));
    }

    public AbiWindowAppearance(AbiWindowResources resources, CollapsibleFrame frame) {
        super(resources, (FramedPanelTemplate)GWT.create(FramedPanelTemplate.class), frame);
    }

    /**
     * Lets a caller supply a custom frame while keeping the default window resources and template.
     */
    public AbiWindowAppearance(CollapsibleFrame frame) {
        super((AbiWindowResources)GWT.create(AbiWindowResources.class),
                (FramedPanelTemplate)GWT.create(FramedPanelTemplate.class), frame);
    }

    @Override
    public HeaderDefaultAppearance getHeaderAppearance() {
        // Each call constructs a new HeaderDefaultAppearance over a bundle from GWT.create, whose
        // style merges the base header CSS with AbiWindowHeader.css.
        return new HeaderDefaultAppearance((HeaderDefaultAppearance.HeaderResources)GWT.create(
                AbiHeaderResources.class));
    }

    @Override
    public String ghostClass() {
        // The cast depends on the base class style being a BlueWindowStyle; every constructor here
        // hands the base an AbiWindowResources, whose style() declares that type.
        return ((BlueWindowStyle)this.style).ghost();
    }

    public interface AbiHeaderResources extends HeaderDefaultAppearance.HeaderResources, AbiCommonResources {
        @Override
        @ClientBundle.Source({"com/sencha/gxt/theme/base/client/widget/Header.css", "AbiWindowHeader.css"})
        AbiHeaderStyle style();
    }

    public interface AbiWindowDivFrameResources extends FramedPanelBaseAppearance.FramedPanelDivFrameResources, ClientBundle {
        @Override
        @ClientBundle.Source({"com/sencha/gxt/theme/base/client/frame/NestedDivFrame.css", "AbiWindowDivFrame.css"})
        AbiWindowDivFrameStyle style();

        /**
         * Repeat options let the image bundler prepare each border image for tiling in the stated
         * direction; topLeftBorder has no option, so it is not tiled.
         */
        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Both
        )
        ImageResource background();

        ImageResource topLeftBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Horizontal
        )
        ImageResource topBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource topRightBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Vertical
        )
        ImageResource leftBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Both
        )
        ImageResource rightBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Both
        )
        ImageResource bottomLeftBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Both
        )
        ImageResource bottomBorder();

        @ImageResource.ImageOptions(
                repeatStyle = ImageResource.RepeatStyle.Both
        )
        ImageResource bottomRightBorder();
    }

    public interface AbiHeaderStyle extends HeaderDefaultAppearance.HeaderStyle {}

    public interface AbiWindowResources extends ContentPanelBaseAppearance.ContentPanelResources, ClientBundle, AbiCommonResources {
        @Override
        @ClientBundle.Source({"com/sencha/gxt/theme/base/client/panel/ContentPanel.css", "com/sencha/gxt/theme/base/client/window/Window.css", "AbiWindow.css"})
        BlueWindowStyle style();
    }

    public interface BlueWindowStyle extends AbiFramedPanelAppearance.FramedPanelStyle {
        String ghost();
    }

    public interface AbiWindowDivFrameStyle extends NestedDivFrame.NestedDivFrameStyle {}
}
