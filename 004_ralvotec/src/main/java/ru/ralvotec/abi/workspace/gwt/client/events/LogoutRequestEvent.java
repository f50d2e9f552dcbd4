/*
 * A workspace event for a logout request that also implements GXT's CancellableEvent. A handler
 * that receives it through onEvent may call setCancelled(true), and the code that fired it can
 * read isCancelled afterwards.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.sencha.gxt.core.shared.event.CancellableEvent;

/**
 * Запрос пользователя на выход; обработчик может отменить стандартный выход и выполнить свой.
 */
public class LogoutRequestEvent extends WorkspaceEvent<LogoutRequestEvent.Handler> implements CancellableEvent {

	public static final Type<LogoutRequestEvent.Handler> TYPE = new Type<LogoutRequestEvent.Handler>();

	/**
	 * Starts false, and only setCancelled changes it.
	 */
	private boolean cancelled;

	@Override
	public Type<LogoutRequestEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public static interface Handler extends GenericEventHandler<LogoutRequestEvent> {
	}

}
