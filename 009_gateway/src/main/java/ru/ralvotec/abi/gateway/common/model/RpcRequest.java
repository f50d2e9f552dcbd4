/*
 * Describes one request to a module under a token: a parameter map, an optional command, and
 * optional async call context parameters. The add methods return the request so calls can be
 * chained. addCommandContent creates an empty command on first use, so callers need not call
 * setEmptyCommand first.
 */
package ru.ralvotec.abi.gateway.common.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

public class RpcRequest extends BaseStimateModel {

	private static final long serialVersionUID = 3182526320710201283L;
	private String module;
	private String token;
	private RpcMap parameters = new RpcMap();
	private RpcCommand command;
	/**
	 * Null until the first context parameter is added; the getter hides this by returning an empty
	 * map.
	 */
	private HashMap<String, String> asyncCallContextParams;

	public RpcRequest(String module, String token) {
		this.module = module;
		this.token = token;
	}

	/**
	 * Private no-argument constructor, which leaves module and token null.
	 */
	private RpcRequest() {
	}

	public RpcRequest addAsyncCallContextParam(String key, String value) {
		if (asyncCallContextParams == null) {
			asyncCallContextParams = new HashMap<>();
		}
		asyncCallContextParams.put(key, value);
		return this;
	}

	/**
	 * A null map is ignored and does not create the backing map.
	 */
	public RpcRequest addAsyncCallContextParams(Map<String, String> params) {
		if (params != null) {
			if (asyncCallContextParams == null) {
				asyncCallContextParams = new HashMap<>();
			}
			asyncCallContextParams.putAll(params);
		}
		return this;
	}

	public RpcRequest addCommandContent(String key, Object value) {
		if (getCommand() == null) {
			setEmptyCommand();
		}
		getCommand().addContent(key, value);
		return this;
	}

	public RpcRequest addParameter(String key, Object value) {
		parameters.put(key, value);
		return this;
	}

	public Map<String, String> getAsyncCallContextParams() {
		// Returns a read-only view, so changes must go through the add methods.
		return asyncCallContextParams != null ? Collections.unmodifiableMap(asyncCallContextParams) : Collections.<String, String>emptyMap();
	}

	public RpcCommand getCommand() {
		return command;
	}

	public RpcRequest setCommand(RpcCommand command) {
		this.command = command;
		return this;
	}

	public String getModule() {
		return module;
	}

	public HashMap<String, Object> getParameters() {
		return parameters.getTransientMap();
	}

	public String getToken() {
		return token;
	}

	/**
	 * Replaces any existing command with a new empty one and returns it, which drops earlier
	 * command content.
	 */
	public RpcCommand setEmptyCommand() {
		return command = new RpcCommand();
	}

	@Override
	public String toString() {
		// Null fields are left out, e.g. a request with no command prints no command part.
		return "RpcRequest [" + (module != null ? "module=" + module + ", " : "") + (token != null ? "token=" + token + ", " : "")
				+ (parameters != null ? "parameters=" + parameters + ", " : "") + (command != null ? "command=" + command : "") + "]";
	}

}
