/*
 * A workspace event with no payload, signalling that the user's security context is loaded.
 * Handlers registered under the shared static TYPE receive it through onEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

/**
 * Контекст безопасности пользователя загружен после входа.
 */
public class LoginSuccessEvent extends WorkspaceEvent<LoginSuccessEvent.Handler> {

	public static final Type<LoginSuccessEvent.Handler> TYPE = new Type<LoginSuccessEvent.Handler>();

	@Override
	public Type<LoginSuccessEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public static interface Handler extends GenericEventHandler<LoginSuccessEvent> {
	}

}
