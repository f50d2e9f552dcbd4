/*
 * Lets a Runnable serve as an ActionCommand; execute ignores the context and runs it.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class RunnableActionCommand implements ActionCommand {

	private Runnable runnable;

	public RunnableActionCommand(@Nonnull Runnable runnable) {
		// A null Runnable fails here rather than later, in execute.
		Preconditions.checkNotNull(runnable);
		this.runnable = runnable;
	}

	@Override
	public void execute(ActionCommandContext context) {
		runnable.run();
	}

}
