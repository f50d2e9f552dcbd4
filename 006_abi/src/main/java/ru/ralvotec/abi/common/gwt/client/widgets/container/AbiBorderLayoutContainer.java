package ru.ralvotec.abi.common.gwt.client.widgets.container;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.CollapsePanel;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.container.AbiContentBorderLayoutAppearance;

/**
 * Border layout whose collapsed regions show an AbiCollapsePanel, which repeats the panel's
 * header text on the collapsed bar.
 */
public class AbiBorderLayoutContainer extends BorderLayoutContainer {

    public AbiBorderLayoutContainer() {
        this(false);
    }

    /**
     * @param content true for a layout that is the content of a view: it takes the content
     *                appearance instead of the default one
     */
    public AbiBorderLayoutContainer(boolean content) {
        this(content
                ? GWT.<BorderLayoutAppearance>create(AbiContentBorderLayoutAppearance.class)
                : GWT.<BorderLayoutAppearance>create(BorderLayoutAppearance.class));
    }

    public AbiBorderLayoutContainer(BorderLayoutAppearance appearance) {
        super(appearance);
    }

    @Override
    protected CollapsePanel createCollapsePanel(ContentPanel panel, BorderLayoutData data, Style.LayoutRegion region) {
        return new AbiCollapsePanel(panel, data, region) {
            @Override
            protected void onExpandButton() {
                super.onExpandButton();
                onExpandClick(this);
            }
        };
    }
}
