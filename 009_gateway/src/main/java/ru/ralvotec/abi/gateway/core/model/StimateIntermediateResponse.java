/*
 * Holds an intermediate answer from an asynchronous call: a module name, a token, the call context
 * and two maps of named parameters. Every getParamAs helper and hasParam reads from params only,
 * never from data, and converts through StimateIntermediateResponseParameter.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.util.Map;

public class StimateIntermediateResponse extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	private String module;
	private String token;
	/**
	 * Starts as a fresh instance, so getContext is non-null until setContext(null) is called.
	 */
	private StimateAsyncCallContext context = new StimateAsyncCallContext();

	/**
	 * Has no default, and every helper below calls getParams() directly, so each one throws
	 * NullPointerException while params is null.
	 */
	private Map<String, StimateIntermediateResponseParameter> params;
	private Map<String, StimateIntermediateResponseParameter> data;

	public StimateAsyncCallContext getContext() {
		return context;
	}

	public void setContext(final StimateAsyncCallContext context) {
		this.context = context;
	}

	public String getModule() {
		return module;
	}

	public void setModule(final String module) {
		this.module = module;
	}

	public String getToken() {
		return token;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	public Map<String, StimateIntermediateResponseParameter> getParams() {
		return params;
	}

	public void setParams(final Map<String, StimateIntermediateResponseParameter> params) {
		this.params = params;
	}

	public Map<String, StimateIntermediateResponseParameter> getData() {
		return data;
	}

	public void setData(final Map<String, StimateIntermediateResponseParameter> data) {
		this.data = data;
	}

	public int getParamAsInt(final String paramName) {
		// A missing name makes get return null, and asInt then throws NullPointerException. Text
		// that is not a number throws NumberFormatException.
		return getParams().get(paramName).asInt();
	}


	public int getParamAsInt(final String paramName, final int defaultValue) {
		final StimateIntermediateResponseParameter param = getParams().get(paramName);

		// Falls back only when the name is absent. A present parameter with no string value gives
		// 0, not defaultValue.
		return param != null ? param.asInt() : defaultValue;
	}

	public String getParamAsString(final String paramName) {
		final StimateIntermediateResponseParameter param = getParams().get(paramName);

		return param != null ? param.asString() : null;
	}

	public boolean getParamAsBoolean(final String paramName) {
		return getParams().get(paramName).asBoolean();
	}

	public boolean getParamAsBoolean(final String paramName, final boolean defaultValue) {
		final StimateIntermediateResponseParameter param = getParams().get(paramName);

		// The default is used only for an absent name. A present parameter with unrecognised text
		// gives false, not defaultValue.
		return param != null ? param.asBoolean() : defaultValue;
	}

	public boolean hasParam(final String paramName) {
		// Also true for a key mapped to null, which the defaulting getters then treat as absent.
		return getParams().containsKey(paramName);
	}

	@Override
	public String toString() {
		return "StimateIntermediateResponse [module=" + module + ", token=" + token + ", context=" + context + "]";
	}

}
