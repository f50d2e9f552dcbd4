/*
 * Themes a GXT split bar with merged CSS and four mini-button images supplied by a client bundle.
 * The no-argument constructor creates the bundle through GWT.create and delegates to the bundle
 * constructor, which passes it to the base appearance and keeps the bundle and its style.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.widget.SplitBarDefaultAppearance;

public class AbiSplitBarDefaultAppearance extends SplitBarDefaultAppearance {

    public interface AbiSplitBarStyle extends SplitBarStyle {}

    public interface AbiSplitBarResources extends SplitBarResources {
        @ClientBundle.Source({"com/sencha/gxt/theme/base/client/widget/SplitBar.css", "AbiSplitBar.css"})
        SplitBarStyle css();

        @ClientBundle.Source("miniBottom.png")
        ImageResource miniBottom();

        @ClientBundle.Source("miniLeft.png")
        ImageResource miniLeft();

        @ClientBundle.Source("miniRight.png")
        ImageResource miniRight();

        @ClientBundle.Source("miniTop.png")
        ImageResource miniTop();

    }

    private final AbiSplitBarResources resources;
    private final SplitBarStyle style;

    public AbiSplitBarDefaultAppearance() {
        this((AbiSplitBarResources)GWT.create(AbiSplitBarResources.class));
    }

    /**
     * This constructor passes the resources to super and also keeps its own resources and style fields.
     */
    public AbiSplitBarDefaultAppearance(AbiSplitBarResources resources) {
        super(resources);
        this.resources = resources;
        this.style = this.resources.css();
        // ensureInjected adds the merged stylesheet to the document so its class names take
        // effect; GWT injects a given CssResource only once, so repeated calls do no harm.
        this.style.ensureInjected();
    }
}
