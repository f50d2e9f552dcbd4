/*
 * Builds and runs the login dialog. onModuleLoad sets up RPC and state handling, then
 * createLoginForm lets every registered extension add to the form body before onBodyExtended adds
 * the button, the optional remember-me box and the build label. The finished layout reaches
 * onLoginFormConigured, which wraps it in a POST form, shows the dialog and initializes the login
 * form from a saved cookie. tryLogin validates, stores the cookie and submits; onSubmitComplete
 * reads the server's reply and either shows an error tip, starts password renewal or reloads the
 * page. The dialog, form panel, error tip and viewport are fields shared along this path.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Point;
import com.sencha.gxt.state.client.Provider;
import com.sencha.gxt.state.client.StateManager;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.Viewport;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.error.SideErrorHandler;
import com.sencha.gxt.widget.core.client.tips.Tip;
import com.sencha.gxt.widget.core.client.tips.ToolTip;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.fusesource.restygwt.client.Defaults;

import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncRequest;
import ru.ralvotec.abi.common.gwt.client.execution.BatchAsyncResult;
import ru.ralvotec.abi.common.gwt.client.execution.SerialBatchExecutionStrategy;
import ru.ralvotec.abi.common.gwt.client.util.BuildInfoUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;
import ru.ralvotec.abi.modules.security.login.gwt.client.resources.AbiLoginWindowAppearance;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;

/**
 * УИ формы входа в приложение
 *
 */
public class LoginEntryPoint implements EntryPoint {

    /**
     * Ten years in milliseconds: 1000*60*60*24*365*10 = 315,360,000,000. The l suffix on the first
     * factor makes the whole product long; as an int it would overflow past 2,147,483,647.
     */
    private static final long TEN_YEARS = 1000l * 60 * 60 * 24 * 365 * 10;
    /**
     * Cookie holding the token saved by tryLogin, handed back to loginForm.init on the next page
     * load.
     */
    private static final String loginParamsCookieName = "_AbiLoginParams";

    private LoginForm loginForm;
    private LoginFormExtensions extensions;
    private Dialog login;
    private ToolTip errorTip;
    private Viewport viewport;
    private Dictionary context;
    private CheckBox rememberMe;
    /**
     * Set once the page's errorMsg has been shown, so it is not shown a second time.
     */
    private boolean errorMsgProcessed;

    private FormPanel formPanel;

    public LoginEntryPoint() {
        loginForm = GWT.create(LoginForm.class);
        extensions = (LoginFormExtensions) GWT.create(LoginFormExtensions.class);
    }

    public void onModuleLoad() {
        // RestyGWT services resolve relative paths against the host page's base URL.
        Defaults.setServiceRoot(GWT.getHostPageBaseURL());

        // Any server-unavailable signal from RPC shows the error tip, then resets the last
        // response state.
        RpcHandlers.addServerUnavailableHandler(e -> {
            markInvalid("Сервер в данный момент не доступен");
            RpcHandlers.resetLastResponseState();
        });

        // Reads the LoginPageContext object from the host page; GWT throws
        // MissingResourceException if the page does not define it.
        context = Dictionary.getDictionary("LoginPageContext");

        // GXT component state lives only in this map, so nothing is kept between page loads;
        // unknown names come back as null.
        Provider stateProvider = new Provider() {
            private final Map<String, String> values = new HashMap<String, String>();

            @Override
            public void getValue(String name, Callback<String, Throwable> callback) {
                callback.onSuccess(values.get(name));
            }

            @Override
            public void setValue(String name, String value) {
                if (name == null) {
                    throw new IllegalArgumentException("Value name cannot be null");
                }
                // A null value deletes the entry instead of storing null.
                if (value == null) {
                    values.remove(name);
                } else {
                    values.put(name, value);
                }
            }
        };
        StateManager.get().setProvider(stateProvider);

        viewport = new Viewport();
        login = new Dialog(new AbiLoginWindowAppearance());

        login.setResizable(false);
        login.setClosable(false);
        login.setWidth(350);
        login.setHeadingText("Вход в систему");

        // With no arguments the dialog gets no predefined buttons; onBodyExtended supplies its own
        // OK button.
        login.setPredefinedButtons();
        login.setDraggable(false);
        login.setModal(true);
        login.ensureDebugId("loginDialog");

        // The page stays masked until createLoginForm reports back; on failure the mask is only
        // removed and no dialog is shown.
        Mask.mask(RootPanel.get(), "Загрузка параметров...");
        createLoginForm(new AsyncCallback<Widget>() {

            @Override
            public void onFailure(Throwable caught) {
                Mask.unmask(RootPanel.get());
            }

            @Override
            public void onSuccess(Widget layout) {
                Mask.unmask(RootPanel.get());
                onLoginFormConigured(layout);
            }
        });
    }

    private void onLoginFormConigured(Widget layout) {
        formPanel = new FormPanel();
        formPanel.setMethod(FormPanel.Method.POST);
        // A plain URL-encoded POST to "login"; the server's reply body is parsed in
        // onSubmitComplete. The form's fields come from the login form, so the token for the
        // server's CSRF check goes into the address.
        formPanel.setAction("login?_csrf=" + Cookies.getCookie("XSRF-TOKEN"));
        formPanel.setEncoding(FormPanel.Encoding.URLENCODED);

        formPanel.addSubmitCompleteHandler(this::onSubmitComplete);
        formPanel.ensureDebugId("loginForm");
        formPanel.add(layout, new MarginData(10, 0, 0, 0));
        login.add(formPanel, new MarginData(0));

        // The dialog is shown masked while loginForm.init runs with the saved cookie value, which
        // is null on a first visit; on failure the message goes to the error tip and the mask is
        // lifted.
        login.show();
        login.mask("Инициализация формы входа в систему...");
        loginForm.init(Cookies.getCookie(loginParamsCookieName), new AsyncCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                onLoginInitialized();
            }

            @Override
            public void onFailure(Throwable caught) {
                markInvalid(caught.getMessage());
                login.unmask();
            }
        });
        // The viewport is also the target widget of the error tip built in markInvalid.
        RootPanel.get().add(viewport);
    }

    /**
     * Only hides the tip; before any error has been shown it does nothing.
     */
    private void clearInvalid() {
        if (errorTip != null) {
            errorTip.hide();
        }
    }

    /**
     * The tip is built once and reused, with its width fixed at creation to the dialog's width
     * minus 25 pixels. Each call replaces the text and shows the tip 10 pixels below the dialog's
     * bottom-left corner, where it stays until closed because auto-hide is off.
     */
    private void markInvalid(String errorMessage) {
        if (errorTip == null) {
            errorTip = new ToolTip(viewport, (Tip.TipAppearance) GWT.create(SideErrorHandler.SideErrorTooltipAppearance.class));
            errorTip.getToolTipConfig().setAutoHide(false);
            errorTip.getToolTipConfig().setCloseable(true);
            errorTip.getToolTipConfig().setMinWidth(login.getElement().getWidth(true) - 25);
            errorTip.getToolTipConfig().setMaxWidth(login.getElement().getWidth(true) - 25);
            errorTip.ensureDebugId("errorTip");
        }
        errorTip.getToolTipConfig().setBodyText(errorMessage);
        errorTip.update(errorTip.getToolTipConfig());
        Point point = login.getElement().getAnchorXY(Style.Anchor.BOTTOM_LEFT, false);
        point.setY(point.getY() + 10);
        errorTip.showAt(point);
    }

    /**
     * An invalid form stops here without any message from this method. Otherwise the cookie is
     * written before submitting, so it is saved whatever the server answers, and any earlier error
     * tip is hidden.
     */
    private void tryLogin() {
        if (!loginForm.validate()) {
            return;
        }

        Cookies.setCookie(loginParamsCookieName, loginForm.getUnsecuredToken(),
                new Date(new Date().getTime() + TEN_YEARS));
        clearInvalid();

        login.mask("Вход в систему");
        formPanel.submit();
    }

    private void onSubmitComplete(SubmitCompleteEvent event) {
        // A null result is treated as no reply from the server.
        login.unmask();
        String result = event.getResults();
        if (result == null) {
            markInvalid("Сервер в данный момент не доступен. Повторите попытку входа позже.");
            return;
        }

        // The reply is expected to be a numeric status on the first line and a message on the
        // following lines. A non-numeric first line is reported as an internal server error.
        String[] lines = result.split("\n");
        // Example: "401\nBad credentials" gives code 401 and the message "Bad credentials\n"; a
        // reply of only "200" has one line and is reported as an internal error. split drops
        // trailing empty strings, so a final newline adds no line.
        if (lines.length > 1) {
            int code;
            try {
                // The first line must be digits only; spaces or a trailing carriage return make
                // parseInt fail.
                code = Integer.parseInt(lines[0]);
            } catch (NumberFormatException e) {
                markInvalid("Внутренняя ошибка сервера при входе в систему. Повторите попытку входа позже.");
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                sb.append(lines[i] + "\n");
            }
            String msg = sb.toString();
            // Renewal is chosen only when the second line is exactly CredentialsExpired, as in
            // "403\nCredentialsExpired".
            if (code == 403 && "CredentialsExpired".equals(lines[1])) {
                if (!loginForm.canRenewExpiredPassword()) {
                    markInvalid(msg);
                    return;
                }
                // The dialog is hidden while the renewal UI runs; its callback shows the dialog
                // again and resubmits through tryLogin, which validates and writes the cookie
                // again.
                login.setVisible(false);

                loginForm.renewExpiredPassword(pwd -> {
                    login.setVisible(true);
                    tryLogin();
                });
            } else if (code >= 400) {
                // Any other code of 400 or more is an error, and codes below 400 count as success.
                markInvalid(msg);
            } else {
                login.hide();
                onLoginSuccess();
            }

        } else {
            markInvalid("Внутренняя ошибка сервера при входе в систему. Повторите попытку входа позже.");
        }
    }

    private void onLoginSuccess() {
        // Reloads the current page instead of building the application here.
        Window.Location.reload();
    }

    private void createLoginForm(final AsyncCallback<Widget> callback) {
        // The login form widget comes first, so extension content lands below it and the button
        // bar added later in onBodyExtended goes below that.
        final VerticalLayoutContainer layout = new VerticalLayoutContainer();
        layout.add(loginForm.asWidget());

        // Each extension is queued as one request that shares the same UI adapter and layout; the
        // complete handler then continues to onBodyExtended.
        BatchAsyncRequest batchAsyncRequest = new BatchAsyncRequest(new SerialBatchExecutionStrategy());
        final GxtExtensionUi extensionUi = new GxtExtensionUi();
        for (LoginFormExtension extension : extensions.get()) {
            batchAsyncRequest.<Void>add(c -> extension.extendBody(extensionUi, layout, c));
        }

        batchAsyncRequest.addCompleteHandler(result -> {
            this.onBodyExtended(result, layout, callback);
        });

        batchAsyncRequest.execute();
    }

    private void onBodyExtended(BatchAsyncResult result, VerticalLayoutContainer layout,
            final AsyncCallback<Widget> callback) {
        // Events with the Enter key code are kept from the button itself and left to the KeyNav
        // below, which calls tryLogin, while clicks still reach the button.
        TextButton okButton = new TextButton("Войти", e -> {
            tryLogin();
        }) {
            @Override
            public void onBrowserEvent(Event event) {
                if (event.getKeyCode() != KeyCodes.KEY_ENTER) {
                    super.onBrowserEvent(event);
                }
            }
        };
        okButton.ensureDebugId("okButton");
        login.setFocusWidget(okButton);

        // KeyNav binds to the dialog when constructed, so no reference to it is kept.
        new KeyNav(login) {

            @Override
            public void onEnter(NativeEvent evt) {
                tryLogin();
            }

        };
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.add(okButton);
        buttonBar.setMinButtonWidth(300);
        buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
        layout.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));

        // The remember-me box appears unless the property is set to false; its field name
        // remember-me is what the form submits with the login.
        if (AppProperties.getBoolean("workspace.security.rememberme.enabled", true)) {
            HBoxLayoutContainer hbox = new HBoxLayoutContainer();
            hbox.setPack(BoxLayoutContainer.BoxLayoutPack.END);
            BoxLayoutContainer.BoxLayoutData bld = new BoxLayoutContainer.BoxLayoutData();
            hbox.add(rememberMe = new CheckBox("Запомнить меня"), bld);
            rememberMe.ensureDebugId("rememberMeCheckBox");
            rememberMe.setName("remember-me");

            layout.add(hbox, new VerticalLayoutContainer.VerticalLayoutData(0.7, -1));
        }

        Label buildInfoLabel = new Label("Сборка: " + BuildInfoUtils.getBuildInfo());
        buildInfoLabel.addStyleName(AbiCommonResources.CSS.fontSmall());
        buildInfoLabel.addStyleName(AbiCommonResources.CSS.borderTop());
        buildInfoLabel.addStyleName(AbiCommonResources.CSS.alignRight());
        // A full-width row 23 pixels high with a 5-pixel top margin, set off by a top border.
        layout.add(buildInfoLabel, new VerticalLayoutContainer.VerticalLayoutData(1, 23, new Margins(5, 0, 0, 0)));

        // Hands the finished layout to the callback from onModuleLoad, which then builds the form
        // panel around it.
        callback.onSuccess(layout);
    }

    private void onLoginInitialized() {
        login.unmask();
        // Dictionary.get throws for unknown keys, so the key is checked first; the flag limits the
        // server-supplied message to one display.
        if (context.keySet().contains("errorMsg") && !errorMsgProcessed) {
            markInvalid(context.get("errorMsg"));
            errorMsgProcessed = true;
        }
    }
}
