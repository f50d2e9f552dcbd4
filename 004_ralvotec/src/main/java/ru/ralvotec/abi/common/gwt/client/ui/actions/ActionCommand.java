/*
 * Callback that an Action runs, given a context describing the launch.
 */
package ru.ralvotec.abi.common.gwt.client.ui.actions;

/**
 * Выполнение действия
 * 
 */
public interface ActionCommand {

	void execute(ActionCommandContext context);

}
