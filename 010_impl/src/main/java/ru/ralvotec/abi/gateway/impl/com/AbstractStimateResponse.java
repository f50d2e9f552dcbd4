/*
 * Base for response wrappers: it keeps the raw response object and leaves the intermediate, error
 * and emptiness checks to subclasses.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;

public abstract class AbstractStimateResponse {

	private final Object response;

	public AbstractStimateResponse(Object response) {
		this.response = response;
	}

	/**
	 * The cast is unchecked because of erasure, so a wrong T fails with ClassCastException where
	 * the caller uses the value, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T as() {
		return (T) response;
	}

	public abstract StimateIntermediateResponse asIntermediateResponse();

	public abstract boolean isIntermediateResponse();

	public abstract boolean hasError();

	public abstract String getErrorMessage();

	public abstract Map<String, String> getErrorAttributes();

	public abstract boolean isEmpty();

}
