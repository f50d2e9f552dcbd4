/*
 * Base for workspace events. A nested Type subclass narrows getAssociatedType, and each instance
 * records the workspace that was current when it was built.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

public abstract class WorkspaceEvent<H extends EventHandler> extends GwtEvent<H> {

	public static class Type<H extends EventHandler> extends com.google.gwt.event.shared.GwtEvent.Type<H> {
	}

	/**
	 * Read from Application once per event object, at construction.
	 */
	private final Workspace workspace = Application.getWorkspace();

	public WorkspaceEvent() {
		super();
	}

	@Override
	public abstract Type<H> getAssociatedType();

	public Workspace getWorkspace() {
		return workspace;
	}

}
