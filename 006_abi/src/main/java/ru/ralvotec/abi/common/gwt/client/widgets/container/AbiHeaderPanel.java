/*
 * Builds a single-child container whose DOM element comes from markup written by its appearance,
 * so the look can change without touching the container.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.container;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

/**
 * Container for one widget, drawn by its appearance.
 */
public class AbiHeaderPanel extends SimpleContainer {

    public interface AbiHeaderPanelAppearance {
        void render(SafeHtmlBuilder sb);
    }

    public AbiHeaderPanel() {
        // GWT.create picks the appearance implementation through deferred binding.
        this(GWT.<AbiHeaderPanelAppearance>create(AbiHeaderPanelAppearance.class));
    }

    public AbiHeaderPanel(AbiHeaderPanelAppearance appearance) {
        super(true);
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        appearance.render(sb);
        // The element is created once, at construction.
        setElement(XDOM.create(sb.toSafeHtml()));
    }
}
