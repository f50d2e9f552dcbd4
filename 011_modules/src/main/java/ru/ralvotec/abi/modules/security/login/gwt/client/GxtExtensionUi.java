/*
 * Gives login form extensions a GXT-based way to mask and unmask the whole page and to show a
 * message.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;

public class GxtExtensionUi implements LoginFormExtension.LoginExtensionUI {
    
    @Override
    public void mask(String message) {
        Mask.mask(RootPanel.get(), message);
    }

    @Override
    public void unmask() {
        Mask.unmask(RootPanel.get());
    }

    @Override
    public void showMessage(String title, String message) {
        // The message is placed in an HTML widget inside a modal dialog whose single OK button
        // closes it.
        Dialog d = new Dialog();
        d.add(new HTML(message));
        d.setPredefinedButtons(Dialog.PredefinedButton.OK);
        d.setHideOnButtonClick(true);
        d.setModal(true);
        d.show();
    }
}
