/*
 * GWT entry point for the login page. It sets the REST service root, registers a
 * server-unavailable handler, reads the LoginPageContext dictionary and registers the Vue combobox
 * and dialog components. Once Vue is ready, it attaches the login form and initialises it. The
 * loginForm field stays null until onReady runs, so a server error that arrives earlier is held in
 * pendingErrorMessage and shown after the form is attached. After a successful init, the build
 * info is set and any errorMsg from the page context is displayed.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.VueGWT;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.rpc.AsyncCallback;

import org.fusesource.restygwt.client.Defaults;

import ru.ralvotec.abi.common.gwt.client.util.BuildInfoUtils;
import ru.ralvotec.abi.ui.gwt.login.client.combobox.ComboBoxComponentFactory;
import ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponentFactory;
import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;

@SuppressWarnings("unused")
public class AbiLoginEntryPoint implements EntryPoint {

    private StimateLoginFormComponent loginForm;
    private Dictionary context;
    private String pendingErrorMessage;

    @Override
    public void onModuleLoad() {

        // REST calls resolve against the host page's base URL, so they follow wherever the page is
        // deployed.
        Defaults.setServiceRoot(GWT.getHostPageBaseURL());

        // This handler can fire before onReady has attached the form; the message is then kept
        // and shown once the form is attached. Resetting the last response state lets the next
        // unavailability be reported again.
        RpcHandlers.addServerUnavailableHandler(e -> {
            if (loginForm != null) {
                loginForm.showErrorMessage("Сервер в данный момент недоступен");
            } else {
                pendingErrorMessage = "Сервер в данный момент недоступен";
            }
            RpcHandlers.resetLastResponseState();
        });

        // Reads the LoginPageContext JavaScript object from the host page; onLoginInitialized
        // later checks it for errorMsg.
        context = Dictionary.getDictionary("LoginPageContext");

        VueGWT.init();

        // Both components are registered globally before onReady attaches the form, so they are
        // already available when the form is created.
        Vue.component("login-combobox", ComboBoxComponentFactory.get());
        Vue.component("login-dialog", DialogComponentFactory.get());

        // onReady will be called when the application is ready.
        VueGWT.onReady(this::onReady);
    }

    private void onReady() {

        loginForm = Vue.attach("#stimateLoginForm", StimateLoginFormComponentFactory.get());
        // The mask stays on until init calls back, and both the success and the failure branch
        // remove it.
        loginForm.mask("Инициализация формы входа в систему...");
        if (pendingErrorMessage != null) {
            loginForm.showErrorMessage(pendingErrorMessage);
        }
        loginForm.init(new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                AbiLoginEntryPoint.this.loginForm.unmask();
                onLoginInitialized();
            }

            @Override
            public void onFailure(Throwable caught) {
                AbiLoginEntryPoint.this.loginForm.unmask();
                // On a failed init, onLoginInitialized is skipped, so the build info and the
                // page-context errorMsg are not applied.
                AbiLoginEntryPoint.this.loginForm.showErrorMessage(caught.getMessage());
            }
        });
    }

    private void onLoginInitialized(){
        loginForm.setBuildInf(BuildInfoUtils.getBuildInfo());

        // Shown only after init succeeds, and only when the server put an errorMsg entry into the
        // page context.
        if(context.keySet().contains("errorMsg")){
            loginForm.showErrorMessage(context.get("errorMsg"));
        }
    }
}
