/*
 * Builds a fixed workspace layout in its constructor: a vertical stack of a 30-pixel menu toolbar
 * row, a border layout taking the remaining height, and a 30-pixel bottom toolbar. The border
 * layout holds a collapsible explorer host on the west and a tabbed content panel in the centre.
 * The getters expose these parts as site hosts and the tab panel, and initialize only passes on to
 * the content panel.
 */
package ru.ralvotec.abi.modules.app.gwt.client.workspace;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.container.AbiContentBorderLayoutAppearance;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.AbiWorkspaceContentPanel;
import ru.ralvotec.abi.workspace.gwt.client.impl.HorizontalLayoutSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.MenuToolBarSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.SimpleSiteHost;

public class SimpleWorkspaceWidget extends Composite {

    /**
     * Right margin of the west region in pixels, which sets the gap next to its splitter.
     */
    static final int SPLIT_SIZE = 5;

    private final MenuToolBarSite topToolBar;
    private final HorizontalLayoutSite  bottomToolBar;
    private final SimpleSiteHost explorerPanel;
    private final AbiWorkspaceContentPanel contentPanel;

    private final VerticalLayoutContainer container = new VerticalLayoutContainer();

    public SimpleWorkspaceWidget() {
        topToolBar = new MenuToolBarSite();
        HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
        hlc.addStyleName(SimpleWorkspaceResources.INSTANCE.css().mainMenuSite());
        hlc.add(topToolBar.asWidget(), new HorizontalLayoutContainer.HorizontalLayoutData(1, 1));
        // In VerticalLayoutData a value of 1 means the whole available size and values above 1 are
        // pixels, so this row is full width and 30 pixels high.
        container.add(hlc, new VerticalLayoutContainer.VerticalLayoutData(1, 30));

        BorderLayoutContainer bl = new AbiBorderLayoutContainer((BorderLayoutContainer.BorderLayoutAppearance)GWT.create(AbiContentBorderLayoutAppearance.class));

        // The same host is kept in explorerPanel for getExplorerPanel and, through left, placed in
        // the west region.
        SiteHost left = this.explorerPanel = new SimpleSiteHost("navigationExplorer");

        // The west region starts 250 pixels wide, can be collapsed to a mini bar and resized by
        // dragging the split, and does not float out while collapsed.
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
        bld.setCollapsible(true);
        bld.setSplit(true);
        bld.setCollapseMini(true);
        // Margins run top, right, bottom, left, giving 4-pixel edges and a 5-pixel gap before the
        // splitter.
        bld.setMargins(new Margins(4, SPLIT_SIZE, 4, 4));
        bld.setFloatable(false);

        bl.setWestWidget(left.asWidget(), bld);

        // A new layout data object for the centre keeps the west settings from being shared; its
        // zero left margin puts the content right against the splitter gap.
        bld = new BorderLayoutContainer.BorderLayoutData();
        bld.setMargins(new Margins(4, 4, 4, 0));
        contentPanel = new AbiWorkspaceContentPanel();

        bl.setCenterWidget(contentPanel, bld);
        // Height 1 gives the border layout all the height left after the two 30-pixel rows.
        container.add(bl, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        bottomToolBar = new HorizontalLayoutSite();
        Widget bottomToolBarWidget = bottomToolBar.asWidget();
        bottomToolBarWidget.addStyleName(ThemeStyles.get().style().borderTop());
        bottomToolBarWidget.addStyleName("x-toolbar-mark");
        container.add(bottomToolBarWidget, new VerticalLayoutContainer.VerticalLayoutData(1, 30));

		initWidget(container);
    }

    public AbiTabPanel getTabPanel() {
        return contentPanel.getTabs();
    }

    public SiteHost getTopToolBar() {
        return topToolBar;
    }

    public SiteHost getBottomToolBar() {
        return bottomToolBar;
    }

    public SiteHost getExplorerPanel() {
        return explorerPanel;
    }

	public void initialize() {
		contentPanel.initialize();
	}
}
