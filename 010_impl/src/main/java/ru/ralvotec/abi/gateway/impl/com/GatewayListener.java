/*
 * Hooks that observe a service method call before and after it runs, and each intermediate or
 * terminal async response. AbstractGatewayListener implements all four as no-ops.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.lang.reflect.Method;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;

public interface GatewayListener {

	void beforeServiceMethod(Method method, Object[] params);

	void afterServiceMethod(Method method, Object[] params, Object result);

	<T> void afterIntermediateAsyncResponse(StimateAsyncCallContext context, StimateAsyncResponse<T> response);

	<T> void afterTerminalAsyncResponse(StimateAsyncCallContext context, Method method, StimateResponse callbackResult,
			StimateAsyncResponse<T> asyncResponse);

}
