/*
 * Implements the workspace contract: it holds the named sites, the main menu and toolbar models,
 * and shows confirm, error and message dialogs. load() first has the subclass create its sites
 * through addSite, then loads every module as one asynchronous batch. Only when all modules
 * succeed are their contributions gathered and pushed into navigation, menu, toolbar, extensions
 * and sites before the caller's callback succeeds. initialize() then initializes the registered
 * sites and every module, and starts following site item selection to keep the window title in
 * step. handleException adds page and active-content context to non-ignored errors and fires them
 * as UnhandledExceptionEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Preconditions;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.ConfirmMessageBox;
import com.sencha.gxt.widget.core.client.box.MessageBox;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.HideEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.ioc.IOC;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.Module;
import ru.ralvotec.abi.workspace.gwt.client.Modules;
import ru.ralvotec.abi.workspace.gwt.client.OrderableMappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemDefinition;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemDefinitions;
import ru.ralvotec.abi.workspace.gwt.client.StringMappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.WorkspaceMessages;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.ErrorMessageBox;
import ru.ralvotec.abi.workspace.gwt.client.events.SiteItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.UnhandledExceptionEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionService;
import ru.ralvotec.abi.workspace.gwt.client.services.MainMenuService;

public abstract class BaseWorkspaceImpl implements Workspace {

  /**
   * Window title used when a selection event carries no site item.
   */
  private static final String DEFAULT_TITLE = "ABI";
  private static final WorkspaceMessages MESSAGES = WorkspaceMessages.INSTANCE;

  /**
   * Keyed by the name given to addSite; a second addSite with the same name replaces the earlier
   * host. getSite and applyContributions both resolve site names through this map.
   */
  private final Map<String, SiteHost> sites = new HashMap<String, SiteHost>();
  /**
   * These collectors are filled by modules in applyModuleContributions and read only in
   * applyContributions, after every module has loaded.
   */
  private final MappedContribution<String, SiteItem> sitesConfig = new OrderableMappedContribution<String, SiteItem>();
  private final MappedContribution<String, NavigationItem> navigationConfig = new StringMappedContribution<NavigationItem>();
  private final MappedContribution<String, NavigationItem> menuConfig = new OrderableMappedContribution<String, NavigationItem>();
  private final MappedContribution<String, NavigationItem> toolbarConfig = new OrderableMappedContribution<String, NavigationItem>();
  /**
   * Per-instance models, unlike getNavigation, which returns the shared static Navigation model.
   */
  private final NavigationModel mainMenu = new NavigationModel();
  private final NavigationModel toolbar = new NavigationModel();

  /**
   * Set by the subclass through setWidget; asWidget returns null until then.
   */
  private Component widget;

  @Inject
  private ExceptionService exceptionService;

  @Inject
  private MainMenuService mainMenuManager;

  @Inject
  private ContentService contentService;

  @Inject
  private Extensions extensions;

  @Inject
  private ExtensionPointsManager extensionPoints;

  @Inject
  private ExtensionsManager extensionsManager;

  @Inject
  private EventBus eventBus;

  @Inject
  private PlaceController placeController;

  @Override
  public Widget asWidget() {
    return widget;
  }

  @Override
  public void confirm(String title, String message, final Runnable confirmRunnable) {
    confirm(title, message, confirmRunnable, null);
  }

  /**
   * title, message and confirmRunnable must be non-null, or Preconditions throws
   * NullPointerException; cancelRunnable may be null. confirmRunnable runs only when the box is
   * hidden by YES, and any other hide runs cancelRunnable.
   */
  public void confirm(
      String title,
      String message,
      final Runnable confirmRunnable,
      final Runnable cancelRunnable) {

    Preconditions.checkNotNull(title);
    Preconditions.checkNotNull(message);
    Preconditions.checkNotNull(confirmRunnable);
    final ConfirmMessageBox messageBox = new ConfirmMessageBox(title, message);
    final TextButton noButton = messageBox.getButton(Dialog.PredefinedButton.NO);
    final TextButton yesButton = messageBox.getButton(Dialog.PredefinedButton.YES);
    // These keys only move focus: Left from No or the Y key focuses Yes, and Right from Yes or the
    // N key focuses No. Left while Yes already has focus changes nothing.
    messageBox.addDomHandler(
        new KeyDownHandler() {
          @Override
          public void onKeyDown(final KeyDownEvent event) {
            if ((event.isLeftArrow() && messageBox.getFocusWidget().equals(noButton))
                || event.getNativeKeyCode() == KeyCodes.KEY_Y) {
              messageBox.setFocusWidget(yesButton);
              messageBox.focus();
            }
            if ((event.isRightArrow() && messageBox.getFocusWidget().equals(yesButton))
                || event.getNativeKeyCode() == KeyCodes.KEY_N) {
              messageBox.setFocusWidget(noButton);
              messageBox.focus();
            }
          }
        },
        KeyDownEvent.getType());
    messageBox.addDialogHideHandler(
        new DialogHideEvent.DialogHideHandler() {
          @Override
          public void onDialogHide(final DialogHideEvent event) {
            if (event.getHideButton() == Dialog.PredefinedButton.YES) {
              confirmRunnable.run();
            } else if (cancelRunnable != null) {
              cancelRunnable.run();
            }
          }
        });
    // The box always opens with No focused, whichever button had focus before.
    messageBox.addShowHandler(
        e -> {
          messageBox.setFocusWidget(noButton);
          messageBox.focus();
        });
    messageBox.show();
    messageBox.setTabIndex(0);
  }

  @Override
  public void error(String message) {
    // The cast picks the Throwable overload, since a bare null would match both three-argument
    // error methods.
    error(message, (Throwable) null, null);
  }

  @Override
  public void error(String message, Runnable runnable) {
    error(message, (Throwable) null, runnable);
  }

  @Override
  public void error(String message, String details) {
    error(message, details, null);
  }

  /**
   * The box has no close button and blinks when the page behind it is clicked. The optional
   * runnable runs when the box is hidden.
   */
  public void error(String message, String details, final Runnable runnable) {
    ErrorMessageBox messageBox = new ErrorMessageBox(MESSAGES.errorTitle(), message, details);
    messageBox.setClosable(false);
    messageBox.setBlinkModal(true);
    messageBox.setStyleName(AbiCommonResources.CSS.zIndexBig());
    if (runnable != null) {
      messageBox.addHideHandler(event -> runnable.run());
    }
    messageBox.show();
  }

  @Override
  public void error(String message, Throwable t) {
    error(message, t, null);
  }

  /**
   * Same dialog as the details variant, but built from a Throwable; t is null when reached through
   * error(String) or error(String, Runnable).
   */
  public void error(String message, Throwable t, final Runnable runnable) {
    ErrorMessageBox messageBox = new ErrorMessageBox(MESSAGES.errorTitle(), message, t);
    messageBox.setClosable(false);
    messageBox.setBlinkModal(true);
    messageBox.setStyleName(AbiCommonResources.CSS.zIndexBig());
    if (runnable != null) {
      messageBox.addHideHandler(
          new HideEvent.HideHandler() {
            @Override
            public void onHide(HideEvent event) {
              runnable.run();
            }
          });
    }
    messageBox.show();
  }

  @Override
  public void forceUnmask() {
    // Goes through Mask.forceUnmask on the root panel, while unmask uses Mask.unmask.
    Mask.forceUnmask(RootPanel.get().asWidget());
  }

  @Override
  public EventBus getEventBus() {
    return eventBus;
  }

  @Override
  public NavigationModel getMainMenu() {
    return mainMenu;
  }

  public MainMenuService getMainMenuManager() {
    return mainMenuManager;
  }

  @Override
  public NavigationModel getMainToolbar() {
    return toolbar;
  }

  @Override
  public NavigationModel getNavigation() {
    return Navigation.getModel();
  }

  public PlaceController getPlaceController() {
    return placeController;
  }

  @Override
  public <T> T getService(Class<T> serviceType) {
    // Services come from the IOC container, not from this workspace's injected fields.
    return IOC.getBean(serviceType);
  }

  @Override
  public SiteHost getSite(String name) throws IllegalArgumentException {
    // An unknown name throws IllegalArgumentException that includes the name, instead of returning
    // null.
    SiteHost result = sites.get(name);
    if (result == null) {
      throw new IllegalArgumentException("Контейнер с именем " + name + " не найден");
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends SiteItem> T getSiteItemById(String siteId, String siteItemId)
      throws IllegalArgumentException {
    // The cast is unchecked, so a wrong T only fails as a ClassCastException where the caller uses
    // the result.
    return (T) getSite(siteId).getById(siteItemId);
  }

  @Override
  public void handleException(Throwable t) {
    // exceptionService decides whether to ignore the error. Otherwise the page URL, the window
    // title and, when the Content site has an active item, that item's id and title go into the
    // context before the event fires.
    ExceptionInfo info = exceptionService.handle(t);

    if (info.isIgnore()) {
      return;
    }

    info.getContext().put("url", Window.Location.createUrlBuilder().buildString());
    info.getContext().put("windowTitle", Window.getTitle());

    // The site map is read directly, so a workspace without a Content site yields null here.
    SiteHost siteHost = sites.get(Workspace.Sites.Content.name());
    if (siteHost != null) {
      SiteItem activeSiteItem = siteHost.getActiveSiteItem();
      if (activeSiteItem != null) {
        info.getContext().put("contentSiteItemId", activeSiteItem.getId());
        info.getContext().put("contentSiteItemTitle", activeSiteItem.getTitle());
      }
    }

    Application.fire(new UnhandledExceptionEvent(t, info));
  }

  @Override
  public void info(String title, String message, Runnable callback) {
    message(title, message, MessageBox.ICONS.info(), callback);
  }

  @Override
  public void initialize() {
    // Sites are initialized before modules; only sites already added by createSites during load()
    // are reached.
    for (Map.Entry<String, SiteHost> entry : sites.entrySet()) {
      entry.getValue().initialize();
    }
    initializeModules();

    // Each call to initialize adds another handler, so calling it twice sets the title twice per
    // event.
    Application.addHandler(
        SiteItemSelectedEvent.TYPE,
        new SiteItemSelectedEvent.Handler() {
          @Override
          public void onEvent(SiteItemSelectedEvent event) {
            onSiteItemSelected(event);
          }
        });
  }

  @Override
  public boolean isMaximizeSupported() {
    return false;
  }

  @Override
  public void load(AsyncCallback<Void> callback) {
    Log.debug("Loading workspace...");
    // Sites must exist before modules load, because applyContributions resolves each contributed
    // site name and throws for any name not added here.
    createSites();
    loadModules(callback);
  }

  @Override
  public void mask() {
    mask("Подождите, пожалуйста ...");
  }

  @Override
  public void mask(String message) {
    Mask.mask(RootPanel.get().asWidget(), message);
  }

  /**
   * Uses the default mask text and passes showDelay on to Mask.
   */
  public void mask(int showDelay) {
    mask("Подождите, пожалуйста ...", showDelay);
  }

  public void mask(String message, int showDelay) {
    Mask.mask(RootPanel.get().asWidget(), message, showDelay);
  }

  public void setTitle(String title) {
    Window.setTitle(title);
  }

  @Override
  public void unmask() {
    Mask.unmask(RootPanel.get().asWidget());
  }

  @Override
  public void warning(String title, String message, Runnable callback) {
    message(title, message, MessageBox.ICONS.warning(), callback);
  }

  /**
   * The debug id is the name plus "Site", so "Content" gives "ContentSite".
   */
  protected void addSite(String siteName, SiteHost site) {
    sites.put(siteName, site);
    site.asWidget().ensureDebugId(siteName + "Site");
  }

  /**
   * Implementations register their hosts here through addSite, and can set the root component
   * through setWidget.
   */
  protected abstract void createSites();

  protected void onSiteItemSelected(SiteItemSelectedEvent event) {
    // A null item restores DEFAULT_TITLE; otherwise the item's title becomes the window title.
    setTitle(event.getSiteItem() != null ? event.getSiteItem().getTitle() : DEFAULT_TITLE);
  }

  protected void setWidget(Component widget) {
    this.widget = widget;
  }

  /**
   * Two passes over the modules: every module's own contributions, extension points included, come
   * first, and only then do HasExtensions modules add extensions. So each extension point is
   * registered before any extension.
   */
  private void applyContributions() {
    List<Module> modules = Modules.all();
    for (Module module : modules) {
      applyModuleContributions(module);
    }
    for (Module module : modules) {
      if (module instanceof HasExtensions) {
        ((HasExtensions) module).contributeExtensions(extensionsManager);
      }
    }

    Navigation.contribute(navigationConfig);
    mainMenu.contribute(menuConfig);
    toolbar.contribute(toolbarConfig);

    // A site item contribution for an unknown site throws IllegalStateException here. The
    // exception leaves onComplete before callback.onSuccess, and navigation, menu and toolbar have
    // already been contributed by then.
    for (Map.Entry<String, List<SiteItem>> itemsEntrty : sitesConfig.getContributions().entrySet()) {
      SiteHost site = sites.get(itemsEntrty.getKey());
      if (site == null) {
        throw new IllegalStateException(
            "Ощибка при загрузке модуля. Запрашиваемый модулем контейнер ["
                + itemsEntrty.getKey()
                + "] не существует");
      }
      site.add(itemsEntrty.getValue());
    }
  }

  private void applyModuleContributions(Module module) {
    Log.debug("Apply contributions for module: " + module);
    if (module instanceof HasExtensionPoints) {
      ((HasExtensionPoints) module).contributeExtensionPoints(extensionPoints);
    }
    module.contributeNavigation(navigationConfig);
    module.contributeMainMenu(menuConfig);
    module.contributeMainToolbar(toolbarConfig);
    module.contributeSiteItems(sitesConfig);

    // Definitions are looked up by the module's class name. Each one adds a navigation item under
    // its parent id and registers a content provider keyed by module id and definition id.
    List<SiteItemDefinition> definitions =
        SiteItemDefinitions.get().getDefinitionsForModule(module.getClass().getName());
    for (SiteItemDefinition definition : definitions) {
      navigationConfig.add(definition.getParentId(), definition.createNavigationItem(module));
      contentService.registerContentProvider(
          module.getId(), definition.getId(), definition.createContentProvider(module));
    }
  }

  private void initializeModules() {
    List<Module> modules = Modules.all();
    for (Module module : modules) {
      module.initialize();
    }
  }

  private void loadModule(Module module, AsyncCallback<Void> callback) {
    Log.debug("Loading module : " + module);
    module.load(this, callback);
  }

  /**
   * One batch task is added per module. When the batch completes, any error reports a combined
   * failure and skips all contributions; with no errors, contributions are applied first and then
   * the callback succeeds with null.
   */
  private void loadModules(final AsyncCallback<Void> callback) {
    List<Module> modules = Modules.all();
    Log.debug("Registered modules: " + modules);
    BatchAsyncRequest request =
        new BatchAsyncRequest() {
          @Override
          public void onComplete(BatchAsyncResult result) {
            if (result.hasErrors()) {
              callback.onFailure(
                  result.createBatchedCaught("Ошибка при инициализации модулей"));
            } else {
              applyContributions();
              callback.onSuccess(null);
            }
          }
        };
    for (final Module module : modules) {
      request.add(
          new BatchAsyncRequest.Task<Void>() {
            @Override
            public void execute(AsyncCallback<Void> callback) {
              // This callback is the task's own parameter, which shadows the loadModules callback;
              // the batch uses it to track this module.
              loadModule(module, callback);
            }
          });
    }

    request.execute();
  }

  /**
   * The anonymous box hides itself on Escape. A non-null callback runs once the box is hidden,
   * however it was closed.
   */
  private void message(String title, String message, ImageResource icon, Runnable callback) {
    MessageBox mb =
        new MessageBox(title, message) {
          protected void onKeyPress(final Event we) {
            if (we.getKeyCode() == KeyCodes.KEY_ESCAPE) {
              hide();
            }
          }
        };

    mb.setBlinkModal(true);
    mb.setStyleName(AbiCommonResources.CSS.zIndexBig());
    mb.setIcon(icon);
    mb.setClosable(false);

    mb.show();
    if (callback != null) {
      mb.addHideHandler(event -> callback.run());
    }
  }
}
