/*
 * Handle bound to one StimateSession and one DispatchSession. Its close() declares no checked
 * exception, so try-with-resources needs no catch.
 */
package ru.ralvotec.abi.gateway.impl.com;

import ru.ralvotec.abi.gateway.StimateSession;

public interface DispatchGatewayClient extends AutoCloseable {

	<R> R invoke(String route, Object... params);

	void releaseSession();

	@Override
	void close();

	StimateSession getStimateSession();

	DispatchSession getDispatchSession();

}
