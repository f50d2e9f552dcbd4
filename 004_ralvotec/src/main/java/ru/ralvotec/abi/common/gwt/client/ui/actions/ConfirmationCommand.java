/*
 * Wraps another command so that it runs only after the user accepts a workspace confirmation
 * dialog with the given title and message.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import ru.ralvotec.abi.workspace.gwt.client.Application;

public class ConfirmationCommand implements ActionCommand {

	private ActionCommand delegate;
	private String title;
	private String message;

	public ConfirmationCommand(String title, String message, ActionCommand delegate) {
		this.delegate = delegate;
		this.title = title;
		this.message = message;
	}

	@Override
	public void execute(ActionCommandContext context) {
		// The context is captured and passed to the delegate later, from the dialog callback.
		Application.getWorkspace().confirm(title, message, () -> delegate.execute(context));
	}
}
