/*
 * Client module that plugs Stimate into the workspace: it adds site items, navigation entries,
 * main-menu and toolbar items, and content views, and it reacts to navigation, tool selection,
 * logout and notification events. doLoad fetches the global tools container and the Stimate
 * configuration into shared state and then loads preferences. The contribute methods read
 * toolsContainer and skip menu and toolbar items while it is null. Navigating into a section tells
 * the server which section is active, fetches that section's tools and merges them into the menu
 * and toolbar; leaving the section reverts them. After the workspace is initialized, a repeating
 * ping runs until the server is reported unavailable.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.shared.event.CancellableEvent;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.WidgetComponent;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;
import org.jboss.errai.ioc.client.container.SyncBeanDef;
import org.jboss.errai.ioc.client.container.SyncBeanManager;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.execution.CompleteEvent;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.StimateConfiguration;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.ToolsContainer;
import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensionPoints;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.impl.AbstractContentProvider;
import ru.ralvotec.abi.modules.defaults.gwt.client.sites.HasMenu;
import ru.ralvotec.abi.modules.error.gwt.client.extensions.points.ErrorExtensionPoints;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc.AuditRest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo.ProjectInfoMenuItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeExecuteWorkplaceToolItemEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions.StimatePfrUserMenuExtender;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions.StimateUnhandledExceptionExtender;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.extensions.StimateUserMenuExtender;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesNode;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimatePreferences;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateConfigRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl.StimateNotificationActionHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl.StimatePingResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.HomePageView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.vfs.UserFilesView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.ProjectRest;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.abi.modules.wiki.gwt.client.WikiSinglePageSiteItem;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.events.LogoutRequestEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.MenuItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.ToolItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.ContentProvider;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateDefaultEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionService;
import ru.ralvotec.abi.workspace.gwt.client.services.MainMenuService;
import ru.ralvotec.abi.workspace.gwt.client.services.MainToolbarService;
import ru.ralvotec.abi.workspace.gwt.client.services.NavigationModelMergeInfo;
import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.workspace.notifications.client.NotificationActionEvent;
import ru.ralvotec.workspace.notifications.client.NotificationsClientService;
import ru.ralvotec.workspace.notifications.client.NotificationsRemovedEvent;
import ru.ralvotec.workspace.notifications.model.Notification;

@EntryPoint
public class StimateCommonModule extends BaseModule implements HasExtensions
{
	private static final String USER_FILES_CAPTION = "Пользовательские файлы";
	private static final String HOME_PAGE_CAPTION = "Домашняя страница";
	/**
	 * Delay in milliseconds between server pings, used when the stimate.ping.interval property is
	 * absent.
	 */
	private static final int DEFAULT_PING_INTERVAL = 60000;
	/**
	 * Serves as both the navigation token view type and the id suffix; it has to match the
	 * viewType of provideUserFilesPage for the user files item to open.
	 */
	private static final String USER_FILES_ID = "userFiles";

	@Inject
	private ExceptionService exceptionService;
	@Inject
	private MainMenuService mainMenuService;
	@Inject
	private MainToolbarService mainToolbarService;
	@Inject
	private ContentService contentService;
	@Inject
	private SyncBeanManager beanManager;
	@Inject
	private NotificationsClientService notificationsService;

	/**
	 * Global tool metadata filled by doLoad; stays null without a Stimate session, and then menu
	 * and toolbar contributions are skipped.
	 */
	private ToolsContainer toolsContainer;
	/**
	 * Section reached by the latest navigation; used to skip repeated changes to the same section
	 * and to drop section tool responses that arrive too late.
	 */
	private Section lastSection;
	/**
	 * Handle returned by mainMenuService.merge for the current section's menu items, kept so
	 * revertSectionTools can undo exactly that merge.
	 */
	private NavigationModelMergeInfo mainMenuMergeInfo;
	/**
	 * Root toolbar items added for the current section, kept so revertSectionTools can remove them
	 * again.
	 */
	private List<NavigationItem> mainToolBarItems;
	/**
	 * Set by the server-unavailable handler and never reset here; once true, the ping loop stops.
	 */
	private boolean serverUnavailable;
	private StimatePingResponseHandler pingResponseHandler;
	private final StimateNotificationActionHandler notificationActionHandler = new StimateNotificationActionHandler();
	/**
	 * Null when the property is unset; the home value decides whether the plain home page or the
	 * wiki home page is offered.
	 */
	private final String wikiHomePage = AppProperties.get("stimate.wiki.home-page");
	private final String wikiHelpPage = AppProperties.get("stimate.wiki.help-page");

	@PostConstruct
	void postConstruct()
	{
		// Built here rather than at field initialization because it needs the injected
		// notifications service.
		pingResponseHandler = new StimatePingResponseHandler(notificationsService);
	}

	@Override
	public String getId()
	{
		// The module id also prefixes the tokens and navigation ids built here, e.g.
		// "stimate.common" + "." + "userFiles".
		return "stimate.common";
	}

	@Override
	public void contributeSiteItems(MappedContribution<String, SiteItem> contribution)
	{
		// The configuration name item is shown unless the property is explicitly false; the
		// default is true.
		if (AppProperties.getBoolean("stimate.configName-visible", true)) {
			contribution.add("configName", new StimateConfigNameSiteItem());
		}

		// One layout object is shared by the console and support items: bottom-aligned, centered,
		// height 100, top margin 4.
		final SiteItemLayoutData layoutData = new SiteItemLayoutData();
		layoutData.setVerticalAlignment(Style.VerticalAlignment.BOTTOM);
		layoutData.setHorizontalAlignment(Style.HorizontalAlignment.CENTER);
		layoutData.setHeight(100);
		layoutData.setMargins(new Margins(4, 0, 0, 0));

		// The output console is added to the layout site only when PFR login is disabled.
		if (!StimateClientInfo.isPfrLoginEnabled()) {
			final ComponentSiteItem consoleSiteItem = new ComponentSiteItem("stimateConsole", new StimateConsole(), "Окно вывода информации");
			consoleSiteItem.setSiteItemLayoutData(layoutData);
			contribution.add("layout", consoleSiteItem);
		}

		final SupportSiteItem supportItem = new SupportSiteItem();
		supportItem.setSiteItemLayoutData(layoutData);
		contribution.add(Workspace.Sites.MainMenu.name(), supportItem);
	}

	@Override
	public void contributeNavigation(MappedContribution<String, NavigationItem> contribution)
	{
		// The plain home item appears only when no wiki home page is configured and the
		// configuration reports a start page; otherwise the wiki home item below takes its place.
		if (wikiHomePage == null && StimateClientInfo.getConfiguration().isStartPagePresents()) {
			final NavigationItem navItem = new NavigationItem(getId() + ".home", HOME_PAGE_CAPTION);
			navItem.setToken(new Token(getId(), "home"));
			navItem.setIcon(StimateCommonResources.INSTANCE.home32());

			contribution.add("root", navItem);
		}

		NavigationItem navItem = new NavigationItem(getId() + "." + USER_FILES_ID, USER_FILES_CAPTION);
		navItem.setToken(new Token(getId(), USER_FILES_ID));
		navItem.setIcon(StimateCommonResources.INSTANCE.file32());
		// The user files entry requires the read permission given here.
		navItem.setPermissions(Arrays.asList("stimate.userfiles:r"));

		contribution.add("root", navItem);

		// Uses the separate "whome" token, which provideWHomePage serves.
		if (wikiHomePage != null) {
			navItem = new NavigationItem(getId() + ".whome", HOME_PAGE_CAPTION);
			navItem.setToken(new Token(getId(), "whome"));
			navItem.setIcon(StimateCommonResources.INSTANCE.home32());

			contribution.add("root", navItem);
		}

		if (wikiHelpPage != null) {
			navItem = new NavigationItem(getId() + ".help", "Справка");
			navItem.setToken(new Token(getId(), "help"));
			navItem.setIcon(StimateCommonResources.INSTANCE.help32());

			contribution.add("root", navItem);
		}
	}

	@Override
	public void contributeMainMenu(MappedContribution<String, NavigationItem> contribution)
	{
		// Nothing is contributed when tools were not loaded or the server sent no menu bar.
		if (toolsContainer == null || toolsContainer.getMenuBar() == null) return;

		// A null parent makes the entries roots with ids such as
		// "stimate.global.menu.item.<title>"; onMainMenuItemSelected recognizes them by that
		// prefix.
		contributeGlobalToolItems(contribution, null, toolsContainer.getMenuBar(), "stimate.global.menu.item");
	}

	@Override
	public void contributeMainToolbar(MappedContribution<String, NavigationItem> contribution)
	{
		if (toolsContainer == null || toolsContainer.getButtons() == null) return;

		// The toolbar home button uses the 18px icon and a tooltip instead of a title.
		if (StimateClientInfo.getConfiguration().isStartPagePresents()) {
			final NavigationItem navigationItem = new NavigationItem("stimate.global.toolbar.home", "");
			navigationItem.setIcon(StimateCommonResources.INSTANCE.home18());
			navigationItem.setTooltip("Домашняя страница");
			navigationItem.setToken(new Token(getId(), "home"));
			contribution.add("root", navigationItem);
		}

		NavigationItem navigationItem = new NavigationItem("stimate.global.toolbar." + "userFiles", "");
		navigationItem.setIcon(StimateCommonResources.INSTANCE.cfsFolder());
		navigationItem.setTooltip(USER_FILES_CAPTION);
		navigationItem.setToken(new Token(getId(), "userFiles"));
		contribution.add("root", navigationItem);

		// The server-defined global buttons come after the home and user files buttons.
		contributeGlobalToolItems(contribution, null, toolsContainer.getButtons(), "stimate.global.toolbar.item");
	}

	@Override
	public void initialize()
	{
		initDisableShortCut();
		exceptionService.register(new StimateExceptionsHandler());

		final SiteHost mainMenuSite = getWorkspace().getSite(Workspace.Sites.MainMenu.name());
		// If the main menu site has no debugBar item, the null fails the instanceof check and the
		// project info entry is not added.
		final ToolBarSiteItem debugBar = (ToolBarSiteItem)mainMenuSite.getById("debugBar");
		if (debugBar instanceof HasMenu) {
			Menu menu = ((HasMenu)debugBar).getMenu();
			menu.add(new ProjectInfoMenuItem());
		}

		// Serves section navigation items: all SectionViewProvider beans are looked up once when
		// this provider is created, and the first one that accepts the section stored under
		// "stimate.section" supplies the view.
		contentService.registerContentProvider("stimate.documents", "section", new AbstractContentProvider()
		{
			private final Collection<SyncBeanDef<SectionViewProvider>> providers = beanManager.lookupBeans(SectionViewProvider.class);

			@Override
			public String getContentViewId(NavigationItem navigationItem)
			{
				final Section section = (Section)navigationItem.getData("stimate.section");
				// Returning null means this provider does not handle the item: either no provider
				// beans exist or the item carries no section.
				if (providers.isEmpty() || section == null) return null;

				for (SyncBeanDef<SectionViewProvider> provider : providers) {
					if (provider.getInstance().accepts(section)) {
						// The view id comes from the base class; the loop only checks that some
						// provider will be able to build the view.
						return super.getContentViewId(navigationItem);
					}
				}

				return null;
			}

			@Override
			protected SiteItem createSiteItem(String viewId, NavigationItem navigationItem)
			{
				final Section section = (Section)navigationItem.getData("stimate.section");
				if (providers.isEmpty() || section == null) return null;

				// The first accepting provider wins, in the order lookupBeans returned them.
				for (SyncBeanDef<SectionViewProvider> providerBean : providers) {
					final SectionViewProvider provider = providerBean.getInstance();
					if (provider.accepts(section)) {
						final Widget view = provider.getView(section, viewId);
						// GXT components are used as they are; plain GWT widgets are wrapped so
						// ComponentSiteItem can host them.
						final Component component = (view instanceof Component) ? (Component)view : new WidgetComponent(view);
						ComponentSiteItem innerSiteItem = new ComponentSiteItem(viewId, component, navigationItem.getTitle());
						innerSiteItem.setClosable(true);
						innerSiteItem.setIcon(navigationItem.getIcon());
						return innerSiteItem;
					}
				}

				return null;
			}
		});

		// Only sets the flag; pingStimateServer reads it to end the ping loop.
		RpcHandlers.addServerUnavailableHandler(event -> serverUnavailable = true);

		Application.addHandler(NotificationActionEvent.TYPE, (NotificationActionEvent.NotificationActionEventHandler)e -> {
			notificationActionHandler.handle(e.getNotification(), e.getAction());
		});

		// Removing Stimate notifications in the client also deletes them on the server, see
		// onNotificationsRemoved.
		Application.addHandler(NotificationsRemovedEvent.TYPE, (NotificationsRemovedEvent.NotificationsRemovedEventHandler)this::onNotificationsRemoved);

		StimateNavigationUtils.hideTechnicalNavigationItems();
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions)
	{
		// The user name transformer appends the Stimate workplace to the displayed name; both user
		// menu extenders are registered.
		extensions.pointsGroup(WorkspaceDefaultsExtensionPoints.class)
				.registerUserNameTransformer(name -> transformUserName(name))
				.registerUserMenuExtender(new StimateUserMenuExtender())
				.registerUserMenuExtender(new StimatePfrUserMenuExtender());
		extensions.pointsGroup(ErrorExtensionPoints.class)
				.registerUnhandledExceptionExtender(new StimateUnhandledExceptionExtender());
	}

	@Override
	protected void doLoad(final AsyncCallback<Void> callback)
	{
		// Without a Stimate session an empty configuration is installed so later getConfiguration
		// calls get an object; toolsContainer stays null and loading succeeds at once without
		// preferences.
		if (!StimateClientInfo.hasStimateSession()) {
			StimateClientInfo.setConfiguration(new StimateConfiguration());
			callback.onSuccess(null);
			return;
		}
		// Each task stores its result in shared state and reports only null to the batch, so the
		// complete handler only has to tell success from error.
		final BatchAsyncRequest batchRequest = new BatchAsyncRequest();
		batchRequest.add(new BatchAsyncRequest.Task<ToolsContainer>()
		{
			@Override
			public void execute(final AsyncCallback<ToolsContainer> callback)
			{
				StimateConfigRpc.Async.getWorkPlaceTools(new AsyncCallback<ToolsContainer>()
				{
					@Override
					public void onSuccess(ToolsContainer result)
					{
						toolsContainer = result;
						callback.onSuccess(null);
					}

					@Override
					public void onFailure(Throwable caught)
					{
						callback.onFailure(caught);
					}
				});
			}
		});
		batchRequest.add(new BatchAsyncRequest.Task<StimateConfiguration>()
		{
			@Override
			public void execute(final AsyncCallback<StimateConfiguration> callback)
			{
				StimateConfigRpc.Async.getConfiguration(new AsyncCallback<StimateConfiguration>()
				{
					@Override
					public void onSuccess(StimateConfiguration result)
					{
						StimateClientInfo.setConfiguration(result);
						callback.onSuccess(null);
					}

					@Override
					public void onFailure(Throwable caught)
					{
						callback.onFailure(caught);
					}
				});
			}
		});

		batchRequest.addCompleteHandler(new CompleteEvent.CompleteHandler()
		{
			@Override
			public void onComplete(BatchAsyncResult result)
			{
				// If either request failed, the module load fails with one batched error, and
				// preferences are not loaded.
				if (result.hasErrors()) {
					callback.onFailure(result.createBatchedCaught("Ошибка при инициализации модуля " + getId()));
				} else {
					// Stimate preferences load first, then the common dialog preferences; only
					// after both does the load callback complete.
					StimatePreferences.load()
							.flatMap(v -> loadCommonPreferences())
							.delegate(callback);
				}
			}
		});

		batchRequest.execute();
	}

	private Future<Void> loadCommonPreferences()
	{
		final BatchAsyncRequest batchRequest = new BatchAsyncRequest();
		batchRequest.add(StimateDialogsPreferencesNode.get().load()::delegate);
		final FutureImpl<Void> future = new FutureImpl<>();
		// The batch result is ignored, so a failure to load the dialog preferences node still
		// completes the future with success and does not fail the module load.
		batchRequest.addCompleteHandler(r -> future.completeWithSuccess(null));
		batchRequest.execute();
		return future;
	}

	/**
	 * Both selection handlers pass the prefix their items were contributed with, so only Stimate
	 * items are intercepted.
	 */
	@EventBusHandler(MenuItemSelectedEvent.class)
	private void onMainMenuItemSelected(MenuItemSelectedEvent event)
	{
		handleMainToolItemSelection(event, event.getNavigationItem(), "stimate.global.menu.item");
	}

	@EventBusHandler(ToolItemSelectedEvent.class)
	private void onMainToolItemSelected(ToolItemSelectedEvent event)
	{
		handleMainToolItemSelection(event, event.getNavigationItem(), "stimate.global.toolbar.item");
	}

	@EventBusHandler(NavigateToViewEvent.class)
	private void onNavigation(NavigateToViewEvent event)
	{
		final NavigationItem navItem = event.getNavigationItem();
		if (navItem == null) return;

		final Section section = (Section)navItem.getData("stimate.section");

		// Navigating to an item without a section removes the section tools and forgets the last
		// section.
		if (section == null) {
			revertSectionTools();
			lastSection = null;
		} else if (lastSection == null || !lastSection.getId().equals(section.getId())) {
			onSectionChanged(section);
		}

		// Set after onSectionChanged starts its requests; the tools callback runs later and
		// compares its section with this value.
		lastSection = section;
	}

	@EventBusHandler(NavigateDefaultEvent.class)
	private void onNavigationDefaultEvent(NavigateDefaultEvent event)
	{
		// Default navigation counts as leaving any section.
		revertSectionTools();
		lastSection = null;
	}

	@EventBusHandler(WorkspaceInitializedEvent.class)
	private void onWorkspaceInitialized(WorkspaceInitializedEvent event)
	{
		// Without a Stimate session no ping loop is started.
		if (!StimateClientInfo.hasStimateSession()) return;
		// scheduleFixedDelay repeats while the command returns true; pingStimateServer returns
		// false once the server is unavailable.
		Scheduler.get().scheduleFixedDelay(this::pingStimateServer,
				AppProperties.getInt("stimate.ping.interval", DEFAULT_PING_INTERVAL));
	}

	@EventBusHandler(LogoutRequestEvent.class)
	private void onLogoutRequest(LogoutRequestEvent event)
	{
		// Without a logout URL the event stays uncancelled, and the workspace's own logout goes
		// ahead.
		if (Strings.isNullOrEmpty(StimateClientInfo.getLogoutUrl())) return;
		// Cancels the default logout; after a successful server logout under a mask, the browser
		// goes to the Stimate logout URL.
		event.setCancelled(true);

		SecurityRest.$.logout()
				.mask("Выход из системы")
				.successEmpty(() -> Window.Location.assign(StimateClientInfo.getLogoutUrl()));
	}

	private void onSectionChanged(Section newSection)
	{
		// Stored right away, before the server confirms the change.
		StimateClientInfo.setActiveSection(newSection);

		// Fire-and-forget command; the result is not used here.
		StimateCommonRpc.Async.sendCommand(new RpcRequest("project", "SetActiveSection")
				.addParameter("SectionID", newSection.getId()), new BaseAsyncCallback<>());

		StimateConfigRpc.Async.getSectionTools(newSection.getId().toString(), new BaseAsyncCallback<ToolsContainer>()
		{
			@Override
			protected void success(ToolsContainer result)
			{
				// Drops stale responses: if the user moves from section A to B before A's tools
				// arrive, A's result is ignored.
				if (lastSection == null || !lastSection.getId().equals(newSection.getId())) return;
				onSectionToolsLoaded(result);
			}
		});
	}

	/**
	 * Turns tool metadata into navigation items, recursing into submenus. Ids are built from the
	 * parent id plus the title, so an item whose id already exists anywhere in the contribution is
	 * reused and gets merged children instead of a duplicate.
	 */
	private void contributeGlobalToolItems(MappedContribution<String, NavigationItem> contribution, NavigationItem parent,
			BaseToolMetadata[] menuItems, String navItemIdPrefix)
	{
		int separatorIdx = 0;

		for (BaseToolMetadata menuItem : menuItems) {

			// For leaf items, params is a comma-separated list; the text after "=" in the last
			// entry containing "ObjType" is the object type, e.g. "Mode=1,ObjType=Doc" gives
			// "Doc", and the item is skipped when the user may not read that type.
			if (menuItem.getItems() == null && menuItem.getParams() != null) {
				List<String> params = new ArrayList<>(Arrays.asList(menuItem.getParams().split(",")));
				String objType = "";
				for (String s : params) {
					if (s.contains("ObjType")) {
						objType = s.substring(s.indexOf("=") + 1);
					}
				}
				if (!Strings.isNullOrEmpty(objType) && !StimateClientSecurity.hasReadPermission(objType)) {
					continue;
				}
			}

			String title = menuItem.getCaption();

			// The hint stands in for an empty caption when building the id.
			if (Strings.isNullOrEmpty(title)) {
				title = menuItem.getHint();
			}

			// Separators get their running index as the title; the counter is local to each call,
			// so the separators at one level get distinct ids 0, 1, 2.
			if (menuItem.isSeparator()) {
				title = Integer.toString(separatorIdx++);
			}

			// Example: prefix "stimate.global.menu.item" and title "File" give
			// "stimate.global.menu.item.File", and a child "Open" gives
			// "stimate.global.menu.item.File.Open", so child ids keep the prefix the selection
			// handlers check.
			final String id = parent == null ? navItemIdPrefix + "." + title : parent.getId() + "." + title;
			NavigationItem navItem = findInContribution(contribution, id);

			if (navItem == null) {
				navItem = createNavItem(menuItem, id);
				contribution.add(parent == null ? "root" : parent.getId(), navItem);
			}

			// Children are contributed first; if none survived the permission filter, no list
			// exists under the submenu's id and the submenu is removed from its parent's list.
			if (menuItem.getItems() != null) {
				contributeGlobalToolItems(contribution, navItem, menuItem.getItems(), navItemIdPrefix);
				final List<NavigationItem> children = contribution.getContributions().get(navItem.getId());

				//если действий для пункта меню нет, то убираем его из модели
				if (children == null) {
					contribution.getContributions().get(parent == null ? "root" : parent.getId()).remove(navItem);
				}
			}
		}
	}

	/**
	 * A linear scan over every list that returns the first item with this id, whatever key it was
	 * added under.
	 */
	private NavigationItem findInContribution(MappedContribution<String, NavigationItem> contribution, String id)
	{
		for (Map.Entry<String, List<NavigationItem>> entry : contribution.getContributions().entrySet()) {
			for (NavigationItem item : entry.getValue()) {
				if (item.getId().equals(id)) return item;
			}
		}

		return null;
	}

	private NavigationItem createNavItem(BaseToolMetadata menuItem, String id)
	{
		// The shown title is the caption or empty, even when the id fell back to the hint.
		final NavigationItem navItem = new NavigationItem(id, menuItem.getCaption() != null ? menuItem.getCaption() : "");

		if (!Strings.isNullOrEmpty(menuItem.getHint())) navItem.setTooltip(menuItem.getHint());

		if (!Strings.isNullOrEmpty(menuItem.getImage())) {
			final StimateIcon icon = StimateIconsHelper.extractIcon(menuItem.getImage());
			navItem.setIcon(StimateIconsHelper.getImageResource(icon));
		}

		navItem.setCheckable(menuItem.isCheckable());
		navItem.setChecked(menuItem.isChecked());
		// handleMainToolItemSelection reads this metadata back to run the tool.
		navItem.setData("metadata", menuItem);

		return navItem;
	}

	private void handleMainToolItemSelection(CancellableEvent event, NavigationItem item, String navItemIdPrefix)
	{
		// Items from other modules pass through untouched; matched items are cancelled so the
		// workspace's default handling does not run.
		if (!item.getId().startsWith(navItemIdPrefix)) return;
		event.setCancelled(true);

		final BaseToolMetadata metadata = (BaseToolMetadata)item.getData("metadata");
		// Without metadata there is nothing to run, and the event is already cancelled.
		if (metadata == null) return;

		final Map<String, StimateIntermediateResponseParameter> params = new HashMap<>();
		final BeforeExecuteWorkplaceToolItemEvent beforeSendEvent = new BeforeExecuteWorkplaceToolItemEvent(metadata, params);
		// Listeners may fill additional parameters and context data; when Application.fire returns
		// false, the tool is not run.
		if (!Application.fire(beforeSendEvent)) return;

		StimateIntermediateResponseParameter additionalParams = new StimateIntermediateResponseParameter(beforeSendEvent.getAdditionalParams());
		final HashMap<String, String> contextData = new HashMap<>(beforeSendEvent.getContextData());

		// Module plus token sends a handleRequest call through StimateAsyncCall; otherwise a path
		// runs ExecToolProgram with the checked state sent as 1 or 0; an item with neither does
		// nothing.
		if (!Strings.isNullOrEmpty(metadata.getModule()) && !Strings.isNullOrEmpty(metadata.getToken())) {
			StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.handleRequest(metadata.getModule(), metadata.getToken(),
					metadata.getParams(), additionalParams, contextData,
					new StimateAsyncResponseCallback<>()));
		} else if (!Strings.isNullOrEmpty(metadata.getPath())) {
			StimateCommonRpc.Async.sendCommandAsync(new RpcRequest("tools", "ExecToolProgram")
					.addParameter("Path", metadata.getPath())
					.addParameter("Type", metadata.getType())
					.addParameter("Checked", item.isChecked() ? 1 : 0)
					.addParameter("content", additionalParams)
					.addAsyncCallContextParams(contextData), new StimateAsyncResponseCallback<>());
		}
	}

	private void onSectionToolsLoaded(ToolsContainer result)
	{
		// Earlier section tools are removed first so items from successive sections do not pile
		// up.
		revertSectionTools();

		if (!Lists.isNullOrEmpty(result.getButtons())) {
			final MappedContribution<String, NavigationItem> contribution = new MappedContribution<>();
			contributeGlobalToolItems(contribution, null, result.getButtons(), "stimate.global.toolbar.item");

			final NavigationModel navigationModel = new NavigationModel();
			navigationModel.contribute(contribution);

			// The roots are kept so the same items can be removed later.
			mainToolBarItems = navigationModel.getRoots();
			mainToolbarService.add(mainToolBarItems);
		}

		// The main menu site is refreshed in a deferred command, after the current event has been
		// handled.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				getWorkspace().getSite(Workspace.Sites.MainMenu.name()).refresh();
			}
		});

		if (!Lists.isNullOrEmpty(result.getMenuBar())) {
			final MappedContribution<String, NavigationItem> contribution = new MappedContribution<>();
			contributeGlobalToolItems(contribution, null, result.getMenuBar(), "stimate.global.menu.item");

			final NavigationModel navigationModel = new NavigationModel();
			navigationModel.contribute(contribution);

			// The merge info is kept so revertSectionTools can undo the menu merge.
			mainMenuMergeInfo = mainMenuService.merge(navigationModel);
		}
	}

	private void revertSectionTools()
	{
		// Each field is cleared after its revert, so a second call does nothing.
		if (mainMenuMergeInfo != null) {
			mainMenuService.revertChanges(mainMenuMergeInfo);
			mainMenuMergeInfo = null;
		}
		if (mainToolBarItems != null) {
			mainToolbarService.remove(mainToolBarItems);
			mainToolBarItems = null;
		}
	}

	private void initDisableShortCut()
	{
		// Key handlers on the root panel block the disabled shortcuts during both key press and
		// key down.
		RootPanel.get().addDomHandler((KeyPressHandler)e -> {
				if (isDisabledShortCut(e.getCharCode(), e.isControlKeyDown(), e.isShiftKeyDown(), e.isAltKeyDown())) {
					e.preventDefault();
				}
		}, KeyPressEvent.getType());

		RootPanel.get().addDomHandler((KeyDownHandler)e -> {
			if (isDisabledShortCut(e.getNativeKeyCode(), e.isControlKeyDown(), e.isShiftKeyDown(), e.isAltKeyDown())) {
				e.preventDefault();
			}
		}, KeyDownEvent.getType());
	}

	private boolean isDisabledShortCut(final int keyCode, final boolean isCtrl, final boolean isShift, final boolean isAlt)
	{
		// Only Ctrl with key code 'Q' is blocked; the Shift and Alt flags do not affect the
		// result.
		if (isCtrl && keyCode == 'Q') {
			return true;
		}
		return false;
	}

	private String transformUserName(String username)
	{
		final WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
		final String workplace = details.getAttribute("stimate.workplace");

		// Example: user "user" with workplace "WP1" is shown as "user [WP1]"; with no workplace
		// the name is unchanged.
		return Strings.isNullOrEmpty(workplace) ? username : username + " [" + workplace + "]";
	}

	private boolean pingStimateServer()
	{
		// A ping is sent only while the server is available; the return value keeps or ends the
		// fixed-delay schedule.
		if (!serverUnavailable) ProjectRest.$.ping().success(pingResponseHandler::handle);
		return !serverUnavailable;
	}

	@ContentProvider(viewType = "home")
	private SiteItem provideHomePage()
	{
		final StimateConfiguration configuration = StimateClientInfo.getConfiguration();
		// Returns no site item when the configuration has no start page.
		if (!configuration.isStartPagePresents()) return null;

		ComponentSiteItem siteItem = new ComponentSiteItem(getId() + ".home", new HomePageView(), HOME_PAGE_CAPTION);
		siteItem.setClosable(true);
		siteItem.setIcon(StimateCommonResources.INSTANCE.home18());
		return siteItem;
	}

	@ContentProvider(viewType = "whome")
	private SiteItem provideWHomePage()
	{
		// Throws instead of returning null; the "whome" navigation item is only contributed when
		// this property is set.
		if (wikiHomePage == null) throw new IllegalStateException("Домашняя вики-страница не задана");

		ComponentSiteItem siteItem = new WikiSinglePageSiteItem(getId() + ".whome", HOME_PAGE_CAPTION, wikiHomePage);
		siteItem.setClosable(true);
		siteItem.setIcon(StimateCommonResources.INSTANCE.home18());
		return siteItem;
	}

	@ContentProvider(viewType = "help")
	private SiteItem provideHelpPage()
	{
		// As with the wiki home page, the help item is only contributed when this property is set.
		if (wikiHelpPage == null) throw new IllegalStateException("Вики-страница справки не задана");

		ComponentSiteItem siteItem = new WikiSinglePageSiteItem(getId() + ".help", "Справка", wikiHelpPage);
		siteItem.setClosable(true);
		siteItem.setIcon(StimateCommonResources.INSTANCE.help16());
		return siteItem;
	}

	@ContentProvider(viewType = "userFiles")
	private SiteItem provideUserFilesPage()
	{
		ComponentSiteItem siteItem = new ComponentSiteItem(getId() + "." + USER_FILES_ID, new UserFilesView(), USER_FILES_CAPTION);
		siteItem.setClosable(true);
		siteItem.setIcon(StimateCommonResources.INSTANCE.cfsFolder());
		return siteItem;
	}

	private void onNotificationsRemoved(NotificationsRemovedEvent e)
	{
		final List<String> ids = new ArrayList<>();

		// Collects the non-empty "id" properties of removed notifications in the "stimate" group
		// and asks the audit service to delete them; the call is made even when the list is empty.
		for (Notification notification : e.getNotifications()) {
			if ("stimate".equals(notification.getGroup())) {
				String id = notification.getProperty("id");
				if (!Strings.isNullOrEmpty(id)) {
					ids.add(id);
				}
			}
		}

		AuditRest.$.deleteNotifications(ids);
	}
}
