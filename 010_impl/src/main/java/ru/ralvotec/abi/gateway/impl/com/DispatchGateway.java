/*
 * Contract the dispatch client calls. It opens a dispatch session for a StimateSession, invokes
 * routed requests, ends a dispatch session and releases a StimateSession. Each step may throw
 * DispatchException.
 */
package ru.ralvotec.abi.gateway.impl.com;

import ru.ralvotec.abi.gateway.StimateSession;

public interface DispatchGateway {

	<T> DispatchGatewayResponse<T> invoke(DispatchGatewayRequest request) throws DispatchException;

	DispatchSession beginSession(StimateSession stimateSession) throws DispatchException;

	void endSession(StimateSession stimateSession, DispatchSession dispatchSession) throws DispatchException;

	void releaseSession(StimateSession stimateSession) throws DispatchException;

}
