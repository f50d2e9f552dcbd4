/*
 * A workspace event with no payload, for a workspace that is initialized with its widgets on the
 * page. Handlers registered under the static TYPE get it through onEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

/**
 * Рабочее место инициализировано, его виджеты добавлены на страницу.
 */
public class WorkspaceInitializedEvent extends WorkspaceEvent<WorkspaceInitializedEvent.Handler> {

	public static final Type<WorkspaceInitializedEvent.Handler> TYPE = new Type<WorkspaceInitializedEvent.Handler>();

	@Override
	public Type<WorkspaceInitializedEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public static interface Handler extends GenericEventHandler<WorkspaceInitializedEvent> {
	}

}
