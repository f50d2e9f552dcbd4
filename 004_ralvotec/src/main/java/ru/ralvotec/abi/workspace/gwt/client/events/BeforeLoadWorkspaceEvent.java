/*
 * A workspace event with no payload, fired before modules load. Dispatch hands it to the handler's
 * onEvent, and the static TYPE is the single key that handlers register under.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

/**
 * Перед загрузкой модулей рабочего места.
 */
public class BeforeLoadWorkspaceEvent extends WorkspaceEvent<BeforeLoadWorkspaceEvent.Handler> {

	public static final Type<BeforeLoadWorkspaceEvent.Handler> TYPE = new Type<BeforeLoadWorkspaceEvent.Handler>();

	@Override
	public Type<BeforeLoadWorkspaceEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public static interface Handler extends GenericEventHandler<BeforeLoadWorkspaceEvent> {
	}

}
