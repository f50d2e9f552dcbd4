/*
 * Filter condition for one parameter id, holding the array of expressions applied to that
 * parameter.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;
import java.util.Arrays;

public class FilterField implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String paramId;
	private FilterExpression expressions[];
	
	public String getParamId() {
		return paramId;
	}
	public void setParamId(String paramId) {
		this.paramId = paramId;
	}
	public FilterExpression[] getExpressions() {
		return expressions;
	}
	public void setExpressions(FilterExpression[] expressions) {
		this.expressions = expressions;
	}
	/**
	 * Static accessor exposing the serialization version constant, which is 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * Output is labelled DocumentFilterField rather than FilterField.
	 */
	@Override
	public String toString() {
		return "DocumentFilterField [paramId=" + paramId + ", expressions="
				+ Arrays.toString(expressions) + "]";
	}
	
	
}
