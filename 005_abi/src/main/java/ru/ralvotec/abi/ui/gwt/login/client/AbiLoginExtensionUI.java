/*
 * Implements the login extension UI. Masking toggles CSS classes on the page elements with ids
 * mask and mask-box and writes the text into mask-box-text. Messages appear in one dialog
 * component that is created lazily and reused on later calls.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import elemental2.dom.DomGlobal;

import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;
import ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponent;
import ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponentFactory;

public class AbiLoginExtensionUI implements LoginFormExtension.LoginExtensionUI {

    private DialogComponent dialog;

    @Override
    public void mask(String message) {
        DomGlobal.document.getElementById("mask").classList.add("login-form-mask");
        DomGlobal.document.getElementById("mask-box").classList.remove("unmask");
        // The message is assigned as innerHTML, so any markup it contains is rendered rather than
        // shown as text.
        DomGlobal.document.getElementById("mask-box-text").innerHTML = message;
    }

    @Override
    public void unmask() {
        DomGlobal.document.getElementById("mask").classList.remove("login-form-mask");
        DomGlobal.document.getElementById("mask-box").classList.add("unmask");
    }


    @Override
    public void showMessage(String title, String message) {

        // On the first call the dialog is created, mounted detached and appended to the body;
        // later calls only replace its title and content.
        if(dialog == null){
            dialog =  DialogComponentFactory
                    .get()
                    .create();
            dialog.vue().$mount();
            DomGlobal.document.body.appendChild(dialog.vue().$el());
        }

        dialog.setTitle(title);
        dialog.setContent(message);
        dialog.show();
    }

}
