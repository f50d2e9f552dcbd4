/*
 * Supplies the progress bar's look by handing the base default appearance a generated resource
 * bundle, which brings its own stylesheet and bar images, together with the stock progress bar
 * template.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.progress;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.progress.ProgressBarDefaultAppearance;

public class AbiProgressBarAppearance extends ProgressBarDefaultAppearance {

    /**
     * GWT.create generates this bundle; style() concatenates the base stylesheet with the local
     * ProgressBar.css in that order, so local rules come later and win on equal specificity.
     */
    public interface BlueProgressBarResources extends ProgressBarResources, ClientBundle {
        @Source({"com/sencha/gxt/theme/base/client/progress/ProgressBar.css", "ProgressBar.css"})
        ProgressBarStyle style();

        /**
         * Horizontal repeat lets the image tile along the bar's width when it is packed into the
         * bundle.
         */
        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        @Source("progress-bg.gif")
        ImageResource bar();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        @Source("bg.gif")
        ImageResource innerBar();

    }

    public AbiProgressBarAppearance() {
        super(GWT.<ProgressBarResources>create(BlueProgressBarResources.class), GWT.<ProgressBarTemplate>create(
                ProgressBarTemplate.class));
    }

}
