/*
 * Implements every GatewayListener callback with an empty body, so a subclass overrides only the
 * hooks it needs. The class is not declared abstract, so it can also be used directly as a
 * listener that ignores every event.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.lang.reflect.Method;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;

public class AbstractGatewayListener implements GatewayListener {

	@Override
	public void beforeServiceMethod(Method method, Object[] params) {
	}

	@Override
	public void afterServiceMethod(Method method, Object[] params, Object result) {
	}

	@Override
	public <T> void afterIntermediateAsyncResponse(StimateAsyncCallContext context, StimateAsyncResponse<T> response) {
		// do nothing
	}

	@Override
	public <T> void afterTerminalAsyncResponse(StimateAsyncCallContext context, Method method,
			StimateResponse callbackResult, StimateAsyncResponse<T> asyncResponse) {
		// do nothing
	}

}
