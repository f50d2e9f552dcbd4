package ru.ralvotec.abi.workspace.gwt.client.navigation.events;

import ru.ralvotec.abi.workspace.gwt.client.events.GenericEventHandler;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceEvent;

/**
 * Fired when navigation goes to the default state, with no view selected.
 */
public class NavigateDefaultEvent extends WorkspaceEvent<NavigateDefaultEvent.Handler> {

	public static final Type<NavigateDefaultEvent.Handler> TYPE = new Type<NavigateDefaultEvent.Handler>();

	@Override
	public Type<NavigateDefaultEvent.Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

	public static interface Handler extends GenericEventHandler<NavigateDefaultEvent> {
	}

}
