/*
 * Describes the field a program is bound to by module, token and field name, plus optional named
 * request parameters.
 */
package ru.ralvotec.abi.gateway.programs.model;

import java.util.LinkedHashMap;
import java.util.Map;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The context of a program bound to a field: the request that creates its initial script and the request parameters.
 */
public class ProgramFieldContext extends BaseStimateModel implements ProgramContext {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String module;
	private Map<String, String> parameters;
	private String token;

	public ProgramFieldContext() {
	}

	public ProgramFieldContext(String module, String token, String fieldName) {
		this.module = module;
		this.token = token;
		this.fieldName = fieldName;
	}

	/**
	 * Creates the map on first use, so getParameters returns null until a parameter is added;
	 * returns this so that calls can chain.
	 */
	public ProgramFieldContext addParameter(String name, String value) {
		if (parameters == null) {
			// LinkedHashMap keeps insertion order; adding an existing name replaces its value but
			// keeps its first position.
			parameters = new LinkedHashMap<>();
		}
		parameters.put(name, value);
		return this;
	}


	public String getFieldName() {
		return fieldName;
	}

	public String getModule() {
		return module;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getToken() {
		return token;
	}
}
