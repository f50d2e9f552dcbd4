/*
 * Reports misuse of the request-parameter builder: reuse after a build, a second command call,
 * JSON without a gson provider, or a value numberParam cannot turn into a number.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import ru.ralvotec.abi.gateway.shared.GatewayException;

public class StimateRequestParamsBuilderException extends GatewayException {

	private static final long serialVersionUID = 1L;

	public StimateRequestParamsBuilderException() {
		super();
	}

	public StimateRequestParamsBuilderException(String message, Throwable cause) {
		super(message, cause);
	}

	public StimateRequestParamsBuilderException(String message) {
		super(message);
	}

	public StimateRequestParamsBuilderException(Throwable cause) {
		super(cause);
	}

}
