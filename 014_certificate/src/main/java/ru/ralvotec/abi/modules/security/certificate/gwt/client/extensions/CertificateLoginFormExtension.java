/*
 * Adds certificate sign-in to the login form by way of a browser signing extension. extendBody
 * places a centred button whose click runs entryByCertificateClick. That method and getSign both
 * check that the extension is installed, mask the UI, and request a detached CMS signature over a
 * fixed value. entryByCertificateClick redirects the signature straight to the login page, while
 * getSign passes it to the caller's Consumer. The loginByCertificate overloads either start the
 * click flow or build the redirect themselves. All paths use the stored LoginExtensionUI, so init
 * or extendBody must run first.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.function.Consumer;

import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.SignParams;

public class CertificateLoginFormExtension implements LoginFormExtension {

    /**
     * Set by init or extendBody. Every later call that shows a message or masks the form reads
     * this field.
     */
    private LoginExtensionUI extensionUi;

    @Override
    public void init(LoginExtensionUI ui) {
        this.extensionUi = ui;
    }

    @Override
    public void extendBody(LoginExtensionUI ui, VerticalLayoutContainer layout, AsyncCallback<Void> callback) {
        extensionUi = ui;
        TextButton certificateButton = new TextButton("Вход с помощью ключа ЭП", e -> {
            entryByCertificateClick();
        });

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.add(certificateButton);
        buttonBar.setMinButtonWidth(300);
        buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
        // VerticalLayoutData(1.0, -1) gives the bar the full container width and leaves its height
        // to the bar's own size.
        layout.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1.0, -1));
        // Success is reported at once, because adding the button does not wait on the browser
        // extension.
        callback.onSuccess(null);
    }

    @Override
    public void getSign(Consumer<String> callback) {
        BrowserExtension browserExtension = BrowserExtension.get();
        // No signature can be made without the extension, so the user sees its installation
        // instructions and the callback is never invoked.
        if (!browserExtension.checkInstalled()) {
            extensionUi.showMessage("Вход по сертификату", browserExtension.getInstallationInfo().getHTML());
        } else {
            extensionUi.mask("Вход при помощи ключа ЭП...");
            browserExtension.sendRequest(SignParams.createCmsDetached(
                    "ezlDMTM4RUNDLTgzQ0MtNDAyMy1BOEFFLTZDNjI4OTM3OTQ2RH0=")
            ).then(response -> {
                // Unmasks before passing the signature on, so the form is usable again whatever
                // the consumer does next.
                extensionUi.unmask();
                callback.accept(response.result);
                return null;
            }).catch_(error -> {
                extensionUi.showMessage("Ошибка входа", String.valueOf(error));
                extensionUi.unmask();
                return null;
            });
        }
    }

    @Override
    public void loginByCertificate() {
        loginByCertificate(null, null);
    }

    @Override
    public void loginByCertificate(String sign) {
        loginByCertificate(sign, null);
    }

    @Override
    public void loginByCertificate(String sign, String userId) {
        // Without a signature this falls back to the interactive signing flow, and any userId is
        // ignored.
        if (Strings.isNullOrEmpty(sign)) {
            entryByCertificateClick();
        } else {
            if (Strings.isNullOrEmpty(userId)) {
                // "/login".substring(1) is "login", so a host page base of ".../app/" gives
                // ".../app/login?skey=<encoded signature>".
                Window.Location.assign(
                        GWT.getHostPageBaseURL() + "/login".substring(1) + "?" + "skey" + "=" + URL.encodePathSegment(sign)
                );
            } else {
                // Same URL as above with a suser parameter added. Both values are encoded with
                // encodePathSegment.
                Window.Location.assign(
                        GWT.getHostPageBaseURL() + "/login".substring(1) + "?" + "skey" + "=" + URL.encodePathSegment(sign) + "&" + "suser" + "=" + URL.encodePathSegment(userId)
                );
            }
        }
    }

    private void entryByCertificateClick() {
        BrowserExtension browserExtension = BrowserExtension.get();
        if (!browserExtension.checkInstalled()) {
            extensionUi.showMessage("Вход по сертификату", browserExtension.getInstallationInfo().getHTML());
        } else {
            extensionUi.mask("Вход при помощи ключа ЭП...");
            browserExtension.sendRequest(SignParams.createCmsDetached(
                    "ezlDMTM4RUNDLTgzQ0MtNDAyMy1BOEFFLTZDNjI4OTM3OTQ2RH0=")
            ).then(response -> {
                // On success the page navigates away, so the mask is left in place. Only the error
                // branch unmasks.
                Window.Location.assign(
                        GWT.getHostPageBaseURL() + "/login".substring(1) + "?" + "skey" + "=" + URL.encodePathSegment(response.result)
                );
                return null;
            }).catch_(error -> {
                extensionUi.showMessage("Ошибка входа", String.valueOf(error));
                extensionUi.unmask();
                return null;
            });
        }
    }
}
