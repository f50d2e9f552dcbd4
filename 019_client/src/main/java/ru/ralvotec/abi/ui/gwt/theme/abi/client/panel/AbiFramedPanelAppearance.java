/*
 * Framed panel appearance for the theme. The base GXT framed panel is assembled from three parts
 * made here: a content-panel bundle whose style layers AbiFramedPanel.css over the stock
 * ContentPanel.css, the framed panel template, and a NestedDivFrame built from a second bundle.
 * That frame bundle supplies a background plus one image per corner and edge, each with the repeat
 * option that matches how it is tiled. Headers are drawn by AbiHeaderFramedAppearance, and a new
 * one is created on each request.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.frame.NestedDivFrame;
import com.sencha.gxt.theme.base.client.panel.ContentPanelBaseAppearance;
import com.sencha.gxt.theme.base.client.panel.FramedPanelBaseAppearance;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiFramedPanelAppearance extends FramedPanelBaseAppearance {

    /**
     * Declares no new class names; it only gives the merged framed-panel stylesheet its own type.
     */
    public interface FramedPanelStyle extends ContentPanelBaseAppearance.ContentPanelStyle {
    }

    public interface AbiFramePanelResources extends ContentPanelBaseAppearance.ContentPanelResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/panel/ContentPanel.css", "AbiFramedPanel.css"})
        FramedPanelStyle style();
    }

    public interface AbiFramePanelNestedDivFrameStyle extends NestedDivFrame.NestedDivFrameStyle {
    }

    /**
     * Also extends AbiCommonResources, so the frame bundle carries the theme's shared resources
     * next to the frame images.
     */
    public interface AbiFramedPanelDivFrameResources extends FramedPanelBaseAppearance.FramedPanelDivFrameResources, ClientBundle, AbiCommonResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/frame/NestedDivFrame.css", "AbiFramedPanelDivFrame.css"})
        AbiFramePanelNestedDivFrameStyle style();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource background();

        /**
         * The top-left corner is the only image here without ImageOptions, so it is bundled as a
         * plain image with no repeat.
         */
        ImageResource topLeftBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        ImageResource topBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource topRightBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
        ImageResource leftBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource rightBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource bottomLeftBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        ImageResource bottomBorder();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource bottomRightBorder();
    }

    public AbiFramedPanelAppearance() {
        this(GWT.<AbiFramePanelResources>create(AbiFramePanelResources.class));
    }

    public AbiFramedPanelAppearance(AbiFramePanelResources resources) {
        // The frame bundle is always created here and is not taken as a parameter. Callers of this
        // constructor can change the panel styles but not the frame images.
        super(resources, GWT.<FramedPanelTemplate>create(FramedPanelTemplate.class),
            new NestedDivFrame(GWT.<AbiFramedPanelDivFrameResources>create(AbiFramedPanelDivFrameResources.class)));
    }

    @Override
    public HeaderDefaultAppearance getHeaderAppearance() {
        return new AbiHeaderFramedAppearance();
    }

}
