/*
 * Wraps the outcome of an asynchronous call together with its dispatch session id. The outcome is
 * either a final result of type T or an intermediate response, and isIntermediateResponse tells
 * which. The fields are set only by the constructors and have no setters.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.io.Serializable;

public class StimateAsyncResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private T	result;
	private StimateIntermediateResponse intermediateResponse;
	private String dispatchSessionId;

	private StimateAsyncResponse(){}

	public StimateAsyncResponse(final T result, final String dispatchSessionId) {
		this();
		this.result = result;
		this.intermediateResponse = null;
		this.dispatchSessionId = dispatchSessionId;
	}

	public StimateAsyncResponse(final StimateIntermediateResponse intermediateResponse, final String dispatchSessionId) {
		this.result = null;
		this.intermediateResponse = intermediateResponse;
		this.dispatchSessionId = dispatchSessionId;
	}

	public static <T> StimateAsyncResponse<T> emptyResponse() {
		// The casts pick the result constructor, because a bare null would fit both two-argument
		// constructors. The response carries no result, no intermediate part and no session id.
		return new StimateAsyncResponse<T>((T)null, (String)null);
	}

	public T getResult() {
		return result;
	}

	public StimateIntermediateResponse getIntermediateResponse() {
		return intermediateResponse;
	}

	/**
	 * A response built from a null intermediate response also reports false here, with a null
	 * result.
	 */
	public boolean isIntermediateResponse() {
		return intermediateResponse != null;
	}

	public String getDispatchSessionId() {
		return dispatchSessionId;
	}


}
