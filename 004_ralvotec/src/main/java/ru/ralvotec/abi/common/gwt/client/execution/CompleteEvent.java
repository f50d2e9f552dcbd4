/*
 * Event fired by BatchAsyncRequest once every task has reported; it carries the shared
 * BatchAsyncResult.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class CompleteEvent extends GwtEvent<CompleteEvent.CompleteHandler> {

	/**
	 * The single static key that handlers are registered and looked up under.
	 */
	public static final Type<CompleteHandler> TYPE = new Type<CompleteHandler>();

	public interface CompleteHandler extends EventHandler {
		void onComplete(BatchAsyncResult result);
	}

	private final BatchAsyncResult result;

	public CompleteEvent(BatchAsyncResult result) {
		this.result = result;
	}

	@Override
	public Type<CompleteHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(CompleteHandler handler) {
		// Each registered handler receives the same result instance.
		handler.onComplete(result);
	}
}
