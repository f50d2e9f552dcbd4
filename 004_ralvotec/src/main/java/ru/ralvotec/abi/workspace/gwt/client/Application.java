/*
 * Static entry point that boots the client workspace as a chain of asynchronous steps. go()
 * installs handlers and configuration, then loads the security context, then user preferences,
 * then the workspace modules, runs optional account linkage, and last runs deferred
 * initialization. Each step masks the shared viewport with a progress message and unmasks it on
 * completion or failure. The viewport, workspace and user context are static state shared by every
 * step, and events go through the workspace event bus.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.web.bindery.event.shared.Event;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.sencha.gxt.core.shared.event.CancellableEvent;
import com.sencha.gxt.widget.core.client.container.Viewport;

import org.fusesource.restygwt.client.Defaults;
import org.jboss.errai.ioc.client.container.IOC;

import ru.ralvotec.abi.modules.security.context.SecurityContext;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.workspace.gwt.client.events.BeforeLoadWorkspaceEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.LoginSuccessEvent;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.settings.ClientPreferences;
import ru.ralvotec.common.gwt.client.html5.Files;
import ru.ralvotec.common.gwt.shared.future.FutureConfiguration;
import ru.ralvotec.workspace.notifications.client.HintsBuilder;
import ru.ralvotec.workspace.notifications.client.NotificationsBuilder;

public class Application {
    private static final Viewport viewport = new Viewport();
    /**
     * Resolved from the Errai IOC container when the class is initialized, so the bean manager
     * must be ready before Application is first used.
     */
    private static final Workspace workspace = IOC.getBeanManager().lookupBean(Workspace.class).getInstance();
    /**
     * Placeholder context until the server returns one. It is replaced only when a non-null
     * context arrives.
     */
    private static SecurityContext userContext = new SecurityContext();

    private Application() {
    }

    public static Workspace getWorkspace() {
        return workspace;
    }

    public static void go() {
        GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
            @Override
            public void onUncaughtException(final Throwable e) {
                GWT.log("UncaughtException", e);
                handleUncaughtException(e);
            }
        });

        Files.disableDefaultDrop(viewport);

        // REST calls resolve relative to the host page's base URL.
        Defaults.setServiceRoot(GWT.getHostPageBaseURL());
        FutureConfiguration.setMaskStrategy(new WorkspaceFutureMaskStrategy());
        // Future-based calls report errors to the workspace's exception handler.
        FutureConfiguration.setErrorHandler(getWorkspace()::handleException);

        RootPanel root = RootPanel.get("workspaceAppRootPanel");
        // Falls back to the document's default root panel when no element with this id exists.
        if (root == null)
            root = RootPanel.get();
        Style rootPanelStyles = root.getElement().getStyle();
        rootPanelStyles.setOverflow(Style.Overflow.HIDDEN);
        rootPanelStyles.setPosition(Style.Position.RELATIVE);
        root.add(viewport);
        // Navigation is set up before the user context request is sent.
        Navigation.init();

        Log.debug("Initialize workspace");
        loadUserContext();
        // Runs right after the user context request is started, not after it completes, because
        // that request is asynchronous.
        Document.get().getElementById("__abiLoadingAppMask").removeFromParent();
    }

    public static <H> HandlerRegistration addHandler(final GwtEvent.Type<H> type, final H handler) {
        return workspace.getEventBus().addHandler(type, handler);
    }

    public static <H> HandlerRegistration addHandlerToSource(final GwtEvent.Type<H> type, final Object source, final H handler) {
        return workspace.getEventBus().addHandlerToSource(type, source, handler);
    }

    /**
     * Returns false only when the event is cancellable and a handler cancelled it. For
     * non-cancellable events it always returns true.
     */
    public static boolean fire(final Event<?> event) {
        workspace.getEventBus().fireEvent(event);
        if (event instanceof CancellableEvent)
            return !((CancellableEvent) event).isCancelled();
        else
            return true;
    }

    /**
     * Same cancellation rule as fire, with dispatch limited to handlers registered for the given
     * source.
     */
    public static boolean fireFromSource(final Event<?> event, final Object source) {
        workspace.getEventBus().fireEventFromSource(event, source);
        if (event instanceof CancellableEvent)
            return !((CancellableEvent) event).isCancelled();
        else
            return true;
    }

    public static SecurityContext getUser() {
        return userContext;
    }

    public static void setUserContext(SecurityContext userContext) {
        Application.userContext = userContext;
    }

    public static Viewport getViewport() {
        return viewport;
    }

    public static <T> T getService(Class<T> serviceType) {
        return workspace.getService(serviceType);
    }

    public static HintsBuilder hints() {
        return new HintsBuilder(getWorkspace());
    }

    public static NotificationsBuilder notifications() {
        return new NotificationsBuilder(getWorkspace());
    }

    private static void loadUserContext() {
        // The success callback continues the startup chain.
        SecurityRest.$.getSecurityContext().mask(viewport, "Загрузка профиля пользователя...").success(Application::onUserContextLoaded);
    }

    private static void onUserContextLoaded(SecurityContext result) {
        // With a null context, security init and LoginSuccessEvent are skipped, but the workspace
        // still loads with the placeholder context.
        if (result != null) {
            ClientSecurity.get().init(result);
            userContext = result;
            Log.debug("User context initialized");
            fire(new LoginSuccessEvent());
        }
        // Fired whether or not a context arrived.
        fire(new BeforeLoadWorkspaceEvent());
        loadUserSettings();
    }

    private static void loadUserSettings() {
        viewport.mask("Загрузка пользовательских параметров...");
        // Both outcomes continue to loadWorkspace. A failure only logs a warning, so missing
        // preferences do not block startup.
        ClientPreferences.load("ws.common")
                .successEmpty(Application::loadWorkspace)
                .failure(caught -> {
                    viewport.unmask();
                    Log.warn("Ошибка при загрузке пользовательских параметров воркспейса", caught);
                    loadWorkspace();
                });
    }

    private static void loadWorkspace() {
        viewport.mask("Загрузка модулей...");
        workspace.load(new AsyncCallback<Void>() {
            @Override
            public void onFailure(final Throwable caught) {
                viewport.unmask();
                Log.error("Workspace initialization error", caught);
                // Unmasks, logs, then rethrows the cause wrapped in WorkspaceException, which
                // stops the chain.
                throw new WorkspaceException("Ошибка при инициализации приложения", caught);
            }

            @Override
            public void onSuccess(final Void result) {
                viewport.unmask();
                // Interactive linkage runs only when the account is not attached and the details
                // allow it. Initialization then waits for the linkage process's completion
                // callback.
                if (!userContext.getDetails().isAttached() && userContext.getDetails().isUseInteractiveAccountLinkage()) {
                    ClientSecurity.get().startUserAssignmentProcess(() -> {
                        viewport.mask("Инициализация приложения...");
                        // Deferring lets the browser paint the mask before the long initialization
                        // runs.
                        Scheduler.get().scheduleDeferred(Application::initWorkspace);
                    });
                } else {
                    viewport.mask("Инициализация приложения...");
                    Scheduler.get().scheduleDeferred(Application::initWorkspace);
                }
            }
        });
    }

    private static void initWorkspace() {
        try {
            workspace.initialize();
            Log.debug("Workspace initialized");
            Log.debug("Create workspace widgets...");

            // The workspace widget is added only after initialize() succeeds.
            viewport.add(workspace.asWidget());
            fire(new WorkspaceInitializedEvent());

            afterWorkspaceInitialized();
        } catch (Throwable t) {
            Log.error("Workspace initialization error", t);
            viewport.unmask();
            // Any failure is routed the same way as uncaught exceptions.
            handleUncaughtException(t);
        }
    }

    private static void afterWorkspaceInitialized() {
        viewport.forceLayout();
        viewport.unmask();
        // Forcing layout first means the current history token is replayed against widgets that
        // are already laid out.
        History.fireCurrentHistoryState();
    }

    private static void handleUncaughtException(Throwable e) {
        // An UmbrellaException is replaced by its cause when the cause is non-null and not itself,
        // so the workspace gets the underlying error.
        if (e instanceof UmbrellaException) {
            Throwable be = e.getCause();
            if (be != null && be != e) {
                e = be;
            }
        }
        getWorkspace().handleException(e);
    }
}
