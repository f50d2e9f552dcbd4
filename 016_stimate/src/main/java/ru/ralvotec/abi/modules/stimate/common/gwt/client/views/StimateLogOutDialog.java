/*
 * Modal Yes/No/Cancel dialog asking whether to save unsaved document changes before logging out.
 * Yes commits the local document changes and then logs out. No discards them and then logs out.
 * Cancel and Esc only close the dialog.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentsLocalChangesManager;

public class StimateLogOutDialog extends Dialog {
    private final Command yesButtonAction;

    private final Command noButtonAction;

    public StimateLogOutDialog() {
        setPredefinedButtons(PredefinedButton.YES, PredefinedButton.NO, PredefinedButton.CANCEL);
        setMaximizable(true);
        setOnEsc(true);
        setModal(true);
        // Any button closes the dialog; the actions in onButtonPressed run in addition to the
        // close.
        setHideOnButtonClick(true);
        setBlinkModal(true);
        setMinWidth(300);
        setMinHeight(100);
        setHeadingText("Сохранение изменений...");

        // The method reference serves as IsWidget, so the message HTML is built when the dialog
        // asks for the widget.
        add((IsWidget) this::getDialogText);
        setButtonAlign(BoxLayoutContainer.BoxLayoutPack.CENTER);

        // Changes are committed before logout runs, so they are saved while the session is still
        // active.
        yesButtonAction = () -> {
            StimateDocumentsLocalChangesManager.commitDocumentsChanges();
            ClientSecurity.get().logout();
        };

        // Local changes are discarded before logging out.
        noButtonAction = () -> {
            StimateDocumentsLocalChangesManager.cancelDocumentsChanges();
            ClientSecurity.get().logout();
        };
    }

    @Override
    protected void onButtonPressed(TextButton textButton) {
        // The parent's handling, which includes the close, runs first. Cancel matches neither
        // branch, so it leaves changes and the session untouched.
        super.onButtonPressed(textButton);

        PredefinedButton predefinedButton = getPredefinedButton(textButton);
        if (predefinedButton == PredefinedButton.YES) {
            yesButtonAction.execute();
        } else if (predefinedButton == PredefinedButton.NO){
            noButtonAction.execute();
        }
    }

    private HTML getDialogText() {
        return new HTML("У вас есть несохраненные изменения, сохранить изменения перед переходом в "
                + "личный кабинет? <br><br>При нажатии на кнопку «Нет» ряд сделанных Вами изменений будет потерян!");
    }
}
