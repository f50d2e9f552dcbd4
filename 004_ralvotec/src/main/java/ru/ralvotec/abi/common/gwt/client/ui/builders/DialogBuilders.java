/*
 * Shared entry point for message dialogs: prompt and confirm show a box at once and report the
 * outcome through a consumer, while info and select return objects for further setup before
 * showing.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.ConfirmMessageBox;
import com.sencha.gxt.widget.core.client.box.MessageBox;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbstractSelectDialog;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.PromptMessageBox;

public class DialogBuilders {

	private static DialogBuilders instance = new DialogBuilders();

	public static DialogBuilders get() {
		return instance;
	}

	/**
	 * The consumer runs only when the box closes with OK and receives the entered value; any other
	 * way of closing reports nothing.
	 */
	public void prompt(String header, String label, Consumer<String> consumer) {
		PromptMessageBox promptMessageBox = new PromptMessageBox(header, label);
		promptMessageBox.addDialogHideHandler(e -> {
			PromptMessageBox mb = (PromptMessageBox) e.getSource();
			if (e.getHideButton() == Dialog.PredefinedButton.OK) {
				consumer.accept(mb.getValue());
			}
		});
		promptMessageBox.show();
	}

	public <T> AbstractSelectDialog<T> select() {
		return AbstractSelectDialog.create();
	}

	public MessageBoxBuilder info(String header, String message) {
		return new MessageBoxBuilder(header, message).icon(MessageBox.ICONS.info()).hideCloseIcon();
	}

	/**
	 * The consumer runs on every close, with true only for the YES button, so closing any other
	 * way reports false.
	 */
	public void confirm(String header, String question, Consumer<Boolean> consumer) {
		ConfirmMessageBox messageBox = new ConfirmMessageBox(header, question);
		messageBox.addDialogHideHandler(e -> {
			consumer.accept(e.getHideButton() == Dialog.PredefinedButton.YES);	
		});
		messageBox.show();
	}

}
