/*
 * Serializable pair of the dispatch session and StimateSession that a request runs in. The client
 * builds one for each invoke, and a response carries one back, from which the client reads the
 * dispatch session to collect metrics.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.StimateSession;

public class DispatchGatewayInvokationContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DispatchSession dispatchSession;
	private final StimateSession stimateSession;

	public DispatchGatewayInvokationContext(DispatchSession dispatchSession, StimateSession stimateSession) {
		this.dispatchSession = dispatchSession;
		this.stimateSession = stimateSession;
	}

	public DispatchSession getDispatchSession() {
		return dispatchSession;
	}

	public StimateSession getStimateSession() {
		return stimateSession;
	}

}
