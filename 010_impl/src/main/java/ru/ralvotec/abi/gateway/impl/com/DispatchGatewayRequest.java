/*
 * Serializable request that names a route and its arguments together with the invocation context.
 * The client puts its route string in methodName. The args array is stored as given, not copied,
 * so later changes by the caller show through.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.io.Serializable;

public class DispatchGatewayRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DispatchGatewayInvokationContext context;
	private final String methodName;
	private final Object[] args;

	public DispatchGatewayRequest(DispatchGatewayInvokationContext context, String methodName, Object... args) {
		this.context = context;
		this.methodName = methodName;
		this.args = args;
	}

	public DispatchGatewayInvokationContext getContext() {
		return context;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getArgs() {
		return args;
	}

}
