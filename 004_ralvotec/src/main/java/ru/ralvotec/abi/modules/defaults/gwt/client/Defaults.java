/*
 * Sets up the default workspace module with id "defaults". When the workspace calls its
 * contributions, it adds the built-in site items: the navigation explorer on the left, statuses
 * and build info in the status bar, and the main menu, tool bar, user bar and an optional debug
 * bar in the main-menu site. On initialize it connects the RPC failure events to workspace message
 * dialogs and registers a REST exception handler with the injected exception service. It also
 * registers the user-bar extension points together with the group that invokes them.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.core.client.Style;

import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensionPoints;
import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensions;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.BuildInfoSiteItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.DebugBarSiteItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.MainMenuSiteItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.MainToolBarSiteItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.NavigationSiteView;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.StatusesSiteItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.UserBarSiteItem;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionService;
import ru.ralvotec.abi.workspace.gwt.client.services.impl.RestExceptionHandler;
import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;

/**
 * Errai creates this class as an entry point and fills the injected field, so an instance made
 * with new would have a null exceptionService.
 */
@EntryPoint
public class Defaults extends BaseModule implements HasExtensionPoints {

    public static final String DEBUG_BAR = "debugBar";

    @Inject
    private ExceptionService exceptionService;

    @Override
    public String getId() {
        return "defaults";
    }

    @Override
    public void contributeSiteItems(MappedContribution<String, SiteItem> contribution) {
        // The left site gets a component item with the id "navigationExplorer", a new navigation
        // view and a localized title.
        contribution.add(Workspace.Sites.Left.name(), new ComponentSiteItem("navigationExplorer", new NavigationSiteView(), "Навигация"));

        StatusesSiteItem statusesSiteItem = new StatusesSiteItem();
        // This uses the smallest possible int, so no other item's order value can be lower.
        statusesSiteItem.setOrder(Integer.MIN_VALUE);

        // Only the statuses item, of the two status items, gets left alignment and a flex value;
        // width and height are also set to 1.
        SiteItemLayoutData siteItemLayoutData = new SiteItemLayoutData();
        siteItemLayoutData.setHorizontalAlignment(Style.HorizontalAlignment.LEFT);
        siteItemLayoutData.setFlex(1);
        siteItemLayoutData.setHeight(1);
        siteItemLayoutData.setWidth(1);
        statusesSiteItem.setSiteItemLayoutData(siteItemLayoutData);

        BuildInfoSiteItem buildInfoSiteItem = new BuildInfoSiteItem();
        // This is a fresh instance, not the one configured above, so build info gets only a height
        // and none of the statuses settings.
        siteItemLayoutData = new SiteItemLayoutData();
        siteItemLayoutData.setHeight(1);
        buildInfoSiteItem.setSiteItemLayoutData(siteItemLayoutData);

        // The statuses item and the build-info item are added to the Status site in one call.
        contribution.add(Workspace.Sites.Status.name(),
                statusesSiteItem,
                buildInfoSiteItem
        );

        contribution.add(Workspace.Sites.MainMenu.name(),
                new MainMenuSiteItem()
        );

        // The main menu, tool bar, user bar and debug bar all go to the same MainMenu site, each
        // through its own add call.
        SiteItem item = new MainToolBarSiteItem();
        contribution.add(Workspace.Sites.MainMenu.name(), item);

        item = new UserBarSiteItem();
        SiteItemLayoutData layoutData = new SiteItemLayoutData();
        // The user bar is aligned right; the main menu and tool bar set no layout data here.
        layoutData.setHorizontalAlignment(Style.HorizontalAlignment.RIGHT);
        item.setSiteItemLayoutData(layoutData);
        contribution.add(Workspace.Sites.MainMenu.name(), item);

        // The property defaults to true, so the debug bar is added unless the property is
        // explicitly false.
        if (AppProperties.getBoolean("stimate.debug-bar-site-item-visible", true)) {
            item = new DebugBarSiteItem();
            layoutData = new SiteItemLayoutData();
            layoutData.setHorizontalAlignment(Style.HorizontalAlignment.RIGHT);
            item.setSiteItemLayoutData(layoutData);
            contribution.add(Workspace.Sites.MainMenu.name(), item);
        }
    }

    @Override
    public void contributeMainMenu(MappedContribution<String, NavigationItem> contribution) {

    }

    @Override
    public void initialize() {
        // When the server is unavailable, the handler shows a workspace error and passes
        // resetLastResponseState as the dialog's follow-up action.
        RpcHandlers.addServerUnavailableHandler(event ->
                getWorkspace()
                        .error("Сервер в данный момент не доступен. Попробуйте повторить запрос позже.",
                                RpcHandlers::resetLastResponseState));

        // An invalid session and an unauthenticated request both show an info message and pass a
        // page reload as the follow-up. The two messages differ only in whether they mention a
        // long absence.
        RpcHandlers.addSessionInvalidHandler(event ->
                getWorkspace()
                        .info("Сеанс работы завершен",
                                "Ваш сеанс работы был завершен так как вы долго отсутствовали. После закрытия сообщения вы будете перемещены на страницу логина.",
                                Window.Location::reload));
        RpcHandlers.addUnathenticatedRequestHandler(event ->
                getWorkspace()
                        .info("Сеанс работы завершен",
                                "Ваш сеанс работы был завершен. После закрытия сообщения вы будете перемещены на страницу логина.",
                                Window.Location::reload));

        // This needs exceptionService to be injected already, which the container guarantees
        // before initialize is called.
        exceptionService.register(new RestExceptionHandler());
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionsManager) {
        // The points group declares the extension points, and the extensions group calls whatever
        // is registered on them.
        extensionsManager.registerExtesionPointsGroup(new WorkspaceDefaultsExtensionPoints(), new WorkspaceDefaultsExtensions());
    }
}
