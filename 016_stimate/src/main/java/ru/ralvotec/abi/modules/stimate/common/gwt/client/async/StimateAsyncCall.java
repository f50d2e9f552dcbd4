package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * Starts a call to the Stimate server: masks the workspace, then runs the call. The mask is removed by
 * {@link StimateAsyncResponseCallback} when the response (intermediate or final) arrives.
 */
public class StimateAsyncCall {

	private StimateAsyncCall() {
	}

	public static void doCall(Runnable call) {
		Application.getWorkspace().mask();
		try {
			call.run();
		} catch (RuntimeException e) {
			Application.getWorkspace().unmask();
			throw e;
		}
	}
}
