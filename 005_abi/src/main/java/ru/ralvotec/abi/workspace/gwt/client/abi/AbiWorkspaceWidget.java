/*
 * Lays out the workspace screen with GXT containers. A header comes from an HTML template, a
 * collapsible navigation panel sits on the left, and the centre holds a toolbar row with the logo
 * button, the tabbed content panel and a bottom status bar. The getters expose these parts so the
 * workspace can register them as sites. Maximize and minimize hide or restore the header and
 * navigation panel, then clear cached sizes and redo the layout. The logo button slides the header
 * in or out, and under PFR login the logo is hidden and a start document is opened.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.fx.client.FxElement;
import com.sencha.gxt.fx.client.animation.Fx;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.IconButton;
import com.sencha.gxt.widget.core.client.container.AbstractHtmlLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HtmlLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.abi.menu.MenuPanelSimpleSiteHost;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.AbiWorkspaceContentPanel;
import ru.ralvotec.abi.workspace.gwt.client.impl.DockLayoutSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.HorizontalLayoutSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.MenuToolBarSite;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

public class AbiWorkspaceWidget extends Composite {

    /**
     * Right margin of the left navigation region, which leaves room for its splitter.
     */
    static final int SPLIT_SIZE = 7;

    private MenuToolBarSite topToolBar;
    private HorizontalLayoutSite bottomToolBar;
    private MenuPanelSimpleSiteHost explorerPanel;
    private AbiWorkspaceContentPanel contentPanel;
    private HtmlLayoutContainer header;
    private VerticalLayoutContainer container;
    private HBoxLayoutContainer configNameContainer;
    private IconButton logoButton;
    /**
     * True between maximize and minimize; only those two methods change it.
     */
    private boolean maximized;
    private AbiBorderLayoutContainer mainLayout;
    private HorizontalLayoutContainer toolbarWrapContainer;
    /**
     * Page dictionary of HTML templates; initUi reads headerTemplate from it, so it must be loaded
     * before initUi runs.
     */
    private Dictionary templatesDictionary;

    private DockLayoutSite dockLayoutSite;
    private AbiBorderLayoutContainer dockContainer;

    public AbiWorkspaceWidget() {
        // Dictionary.getDictionary throws if the page defines no such object, so the widget cannot
        // be built without it.
        templatesDictionary = Dictionary.getDictionary("__ssk_AbiAppTemplates");
        initUi();
    }

    public SiteHost getBottomToolBar() {
        return bottomToolBar;
    }

    public HBoxLayoutContainer getConfigNameContainer() {
        return configNameContainer;
    }

    public SiteHost getExplorerPanel() {
        return explorerPanel;
    }

    public HtmlLayoutContainer getHeader() {
        return header;
    }

    public AbiTabPanel getTabPanel() {
        return contentPanel.getTabs();
    }

    public SiteHost getTopToolBar() {
        return topToolBar;
    }

    /**
     * Runs after construction; AbiWorkspaceImpl calls it after base workspace setup.
     */
    public void initialize() {
        contentPanel.initialize();
    }

    public boolean isMaximized() {
        return maximized;
    }

    /**
     * Passing null as the west widget removes the navigation panel, and the logo button is
     * disabled so the header cannot be slid while maximized.
     */
    public void maximize() {
        logoButton.setEnabled(false);
        header.setVisible(false);
        dockContainer.setWestWidget(null);
        maximized = true;
        // Cached sizes are cleared before forceLayout so the containers measure again with the
        // header and west panel gone.
        mainLayout.clearSizeCache();
        toolbarWrapContainer.clearSizeCache();
        container.forceLayout();
    }

    public void minimize() {
        logoButton.setEnabled(true);
        header.setVisible(true);
        // Restores the same explorer panel widget that maximize removed.
        dockContainer.setWestWidget(explorerPanel.asWidget());
        maximized = false;
        mainLayout.clearSizeCache();
        toolbarWrapContainer.clearSizeCache();
        container.forceLayout();
    }


    private IconButton createIconButton(IconButton.IconConfig iconConfig, SelectEvent.SelectHandler handler) {
        IconButton ib = new IconButton(iconConfig);
        ib.addSelectHandler(handler);
        return ib;
    }

    private HBoxLayoutContainer initSocialNetworkButtons() {
        HBoxLayoutContainer socialButtonsLayout = new HBoxLayoutContainer();
        // Floats the box layout's inner element right, so the buttons sit at the right edge of
        // their header slot.
        socialButtonsLayout.getElement().getFirstChildElement().getStyle().setFloat(Style.Float.RIGHT);
        AbiWorkspaceResources.AbiWorkspaceStyles socialButtonCss = AbiWorkspaceResources.INSTANCE.css();
        // Each button's select handler opens its fixed external page with Window.open.
        IconButton twitter = createIconButton(new IconButton.IconConfig(socialButtonCss.twitterButton(), socialButtonCss.twitterButtonOver()),
                e -> Window.open("https://twitter.com/example_org", "", ""));
        IconButton facebook = createIconButton(new IconButton.IconConfig(socialButtonCss.facebookButton(), socialButtonCss.facebookButtonOver()),
                e -> Window.open("http://facebook.com/example_org", "", ""));
        IconButton vk = createIconButton(new IconButton.IconConfig(socialButtonCss.vkButton(), socialButtonCss.vkButtonOver()),
                e -> Window.open("http://vk.com/example_org", "", ""));
        // Every button gets a margin of 5 on all sides.
        socialButtonsLayout.add(twitter, new BoxLayoutContainer.BoxLayoutData(new Margins(5)));
        socialButtonsLayout.add(facebook, new BoxLayoutContainer.BoxLayoutData(new Margins(5)));
        socialButtonsLayout.add(vk, new BoxLayoutContainer.BoxLayoutData(new Margins(5)));
        return socialButtonsLayout;
    }

    private void initUi() {
        header = new HtmlLayoutContainer(templatesDictionary.get("headerTemplate"));
        configNameContainer = new HBoxLayoutContainer();
        // Both flags default to true when the property is absent; each selector names a
        // placeholder in the header template that receives the widget.
        if (AppProperties.getBoolean("stimate.config-name-visible", true)) header.add(configNameContainer, new AbstractHtmlLayoutContainer.HtmlData(".abi-header-configName"));
        if (AppProperties.getBoolean("stimate.social-buttons-visible", true)) header.add(initSocialNetworkButtons(), new AbstractHtmlLayoutContainer.HtmlData(".abi-social-buttons"));

        explorerPanel = new MenuPanelSimpleSiteHost("navigationExplorer");
        explorerPanel.setHeaderVisible(false);

        logoButton = new IconButton(new IconButton.IconConfig(WorkspaceResources.INSTANCE.css().logoButton(), WorkspaceResources.INSTANCE.css().logoButtonOver()));
        logoButton.addSelectHandler(event -> onLogoButtonClicked());
        // The PFR check runs on every attach or detach of the logo button rather than once at
        // build time.
        logoButton.addAttachHandler(new AttachEvent.Handler() {

            @Override
            public void onAttachOrDetach(AttachEvent attachEvent) {
                IconButton button = (IconButton) attachEvent.getSource();
                if (StimateClientInfo.isPfrLoginEnabled()) {
                    doPfrInterfaceChanges(button);
                }

            }
        });

        topToolBar = new MenuToolBarSite();

        // contentPanel and toolbarWrapContainer are assigned inside this builder chain, so they
        // stay null until initUi reaches this statement.
        mainLayout = UI.containers().dock()
                .center(
                        UI.containers().vertical()
                                .add(
                                        toolbarWrapContainer = UI.containers().horizontal()
                                                .add(logoButton, 29, 1.0)
                                                .add(topToolBar.asWidget(), 1.0, 1.0)
                                                .build(),
                                        1.0, 29)
                                .add(contentPanel = new AbiWorkspaceContentPanel(), 1.0, 1.0)
                )
                .margins(0)
                .build();

        // The mainMenuSite class goes on the row holding both the logo and the menu bar, not on
        // the menu bar alone.
        toolbarWrapContainer.addStyleName(AbiWorkspaceResources.INSTANCE.css().mainMenuSite());

        // The dock site wraps mainLayout, the inner layout, not the outer dockContainer.
        dockLayoutSite = new DockLayoutSite(mainLayout);

        bottomToolBar = new HorizontalLayoutSite();
        Widget bottomToolBarWidget = bottomToolBar.asWidget();
        // The x-toolbar-mark class is always added, but borders are turned off only when the
        // site's widget is a GXT Component.
        bottomToolBarWidget.addStyleName("x-toolbar-mark");

        if (bottomToolBarWidget instanceof Component) {
            Component component = (Component) bottomToolBarWidget;
            component.setBorders(false);
        }


        // The left panel starts 340 wide and is collapsible with a splitter. dockContainer and
        // container are assigned inside this chain, and maximize and minimize rely on both.
        initWidget(
                container = UI.containers().vertical()
                        .add(header, 1.0, -1)
                        .add(
                                dockContainer = UI.containers().dock()
                                        .left(explorerPanel.asWidget(), 340)
                                        .collapsible(true)
                                        .split(true)
                                        .collapseMini(true)
                                        .margins(0, SPLIT_SIZE, 0, 0)
                                        .floatable(false)
                                        .center(
                                                UI.containers().vertical()
                                                        .add(mainLayout, 1.0, 1.0)
                                                        .add(bottomToolBarWidget, 1.0, 29)
                                        )
                                        .build(),
                                1.0, 1.0)
                        .build()
        );
    }

    /**
     * The header's visibility picks the direction: a visible header slides up and out, a hidden
     * one slides down and in. After the animation, forceLayout lets the rest of the screen take or
     * give back the header's space.
     */
    private void onLogoButtonClicked() {
        Fx fx = new Fx();
        fx.addAfterAnimateHandler(event -> container.forceLayout());
        if (header.isVisible()) {
            ((FxElement) header.getElement().cast()).slideOut(com.sencha.gxt.core.client.Style.Direction.UP, fx);
        } else {
            ((FxElement) header.getElement().cast()).slideIn(com.sencha.gxt.core.client.Style.Direction.DOWN, fx);
        }
    }

    /**
     * Callers get the inner layout, which dockLayoutSite also wraps.
     */
    public BorderLayoutContainer getMainLayout() {
        return mainLayout;
    }

    public DockLayoutSite getDockLayoutSite() {
        return dockLayoutSite;
    }

    // PFR login: hide the logo, collapse the navigation panel and open the start document
    private void doPfrInterfaceChanges(IconButton logoButton) {
        logoButton.setVisible(false);
        // The collapse and navigation are deferred until the current event handling ends, so the
        // attach that triggered them finishes first.
        Scheduler.get().scheduleDeferred(new Command() {

            @Override
            public void execute() {
                explorerPanel.collapse();
                // The token is fixed, so PFR login always opens the same document.
                Navigation.goToToken("stimate.documents;document;id=3000&sectionId=116&docId=1233");
            }
        });
    }
}
