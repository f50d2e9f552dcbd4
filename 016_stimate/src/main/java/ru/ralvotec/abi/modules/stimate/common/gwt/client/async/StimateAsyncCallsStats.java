/*
 * Client-wide count of Stimate RPC requests that have started but are not yet answered. A
 * before-invoke hook adds one for each initial StimateAsyncResponseCallback, and that callback
 * takes one off when its final success or failure arrives.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.common.gwt.client.rpc.RpcHandlers;
import ru.ralvotec.common.gwt.client.rpc.events.BeforeRpcInvokeEvent;

public class StimateAsyncCallsStats {
	private static StimateAsyncCallsStats instance;

	private int notFinishedCalls;

	/**
	 * Subscribes on creation, so counting starts only once init or get has run.
	 */
	private StimateAsyncCallsStats() {
		RpcHandlers.addBeforeRpcInvokeHandler(this::onBeforeRpcInvokeHandler);
	}
	
	public static StimateAsyncCallsStats get() {
		if(instance == null)
			init();
		return instance;
	}
	
	static void init() {
		instance = new StimateAsyncCallsStats();
	}

	public int getNotFinishedCalls() {
		return notFinishedCalls;
	}

	void decrementNotFinishedCalls() {
		// Clamped at zero, so a decrement without a matching increment leaves the count at 0.
		if (notFinishedCalls == 0)
			return;
		--notFinishedCalls;
	}

	private void onBeforeRpcInvokeHandler(BeforeRpcInvokeEvent e) {
		if (e.getCallback() instanceof StimateAsyncResponseCallback) {
			StimateAsyncResponseCallback<?> stimateAsyncResponseCallback = (StimateAsyncResponseCallback<?>) e
					.getCallback();
			// Resume callbacks are skipped, so a request with several intermediate rounds counts
			// once.
			if (stimateAsyncResponseCallback.isInitialCallback())
				notFinishedCalls++;
		}
	}

}
