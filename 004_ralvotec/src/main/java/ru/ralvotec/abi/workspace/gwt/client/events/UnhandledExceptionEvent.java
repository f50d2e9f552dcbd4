/*
 * Workspace event that delivers an uncaught Throwable, together with an ExceptionInfo describing
 * it, to registered handlers through onEvent.
 */
package ru.ralvotec.abi.workspace.gwt.client.events;

import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

public class UnhandledExceptionEvent extends WorkspaceEvent<UnhandledExceptionEvent.Handler> {

	public static interface Handler extends GenericEventHandler<UnhandledExceptionEvent> {

	}

	public static final Type<UnhandledExceptionEvent.Handler> TYPE = new Type<UnhandledExceptionEvent.Handler>();
	private final Throwable exception;
	/**
	 * Given to the constructor alongside the throwable. The event stores both as passed and
	 * derives neither from the other.
	 */
	private final ExceptionInfo exceptionInfo;


	public UnhandledExceptionEvent(Throwable exception, ExceptionInfo exceptionInfo) {
		this.exception = exception;
		this.exceptionInfo = exceptionInfo;
	}

	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}

	public Throwable getException() {
		return exception;
	}

	public ExceptionInfo getExceptionInfo() {
		return exceptionInfo;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onEvent(this);
	}

}
