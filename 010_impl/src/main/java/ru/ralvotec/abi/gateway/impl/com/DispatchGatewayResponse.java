/*
 * Serializable result of a gateway call, paired with the context it ran in. The client unwraps the
 * result and reads metrics from the dispatch session in the context.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.io.Serializable;

public class DispatchGatewayResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T result;
	private final DispatchGatewayInvokationContext context;

	public DispatchGatewayResponse(T result, DispatchGatewayInvokationContext context) {
		this.result = result;
		this.context = context;
	}

	private String trim(String string) {
		return string;
	}

	public T getResult() {
		return result;
	}

	public DispatchGatewayInvokationContext getContext() {
		return context;
	}

	@Override
	public String toString() {
		// Shows only the result, not the context, and prints NULL for a null result.
		return result != null ? trim(result.toString()) : "NULL";
	}

}
