/*
 * Represents one parameter value of an intermediate response as a tree: a text leaf, a map of
 * named child parameters, or a list of them. Each constructor fills one of the three slots. The
 * is-methods test which slot is non-null, and the as-methods read or convert it.
 */
package ru.ralvotec.abi.gateway.core.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.stiml.StimateIntermediateResponseParameterMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

@StimlNodeMapper(StimateIntermediateResponseParameterMapper.class)
public class StimateIntermediateResponseParameter extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	/**
	 * A shared map-kind parameter over an immutable empty map. isMap is true and asParam(name)
	 * returns null for every name.
	 */
	public static final StimateIntermediateResponseParameter EMPTY = new StimateIntermediateResponseParameter(Collections.<String, StimateIntermediateResponseParameter> emptyMap());

	private String stringValue;
	private Map<String, StimateIntermediateResponseParameter> mapValue;
	private List<StimateIntermediateResponseParameter> listValue;

	public StimateIntermediateResponseParameter() {

	}

	public StimateIntermediateResponseParameter(final List<StimateIntermediateResponseParameter> params) {
		listValue = params;
	}

	public StimateIntermediateResponseParameter(final Map<String, StimateIntermediateResponseParameter> params) {
		mapValue = params;
	}

	public StimateIntermediateResponseParameter(final String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * A plain value (number, flag, text) kept as its text.
	 */
	public StimateIntermediateResponseParameter(final Object value) {
		// A null value stays null, so the parameter reports isNull.
		this.stringValue = value != null ? value.toString() : null;
	}

	public boolean asBoolean() {
		if (stringValue != null) {
			// Case and surrounding whitespace are ignored, so " TRUE " gives true. The Russian
			// words for yes and no are accepted alongside the English ones.
			switch (stringValue.toLowerCase().trim()) {
			case "yes":
			case "да":
			case "true":
			case "1":
				return true;
			case "no":
			case "нет":
			case "false":
			case "0":
			case "":
				return false;
			}
		}
		// Any unrecognised text, and any map or list parameter, gives false.
		return Boolean.FALSE;
	}

	public boolean asBoolean(final String name) {
		// False unless this is a map whose named child exists and is a leaf; the leaf is then
		// converted by asBoolean().
		return (isMap() && asMap().containsKey(name) && asMap().get(name).isPrimitive() ? asMap().get(name).asBoolean() : Boolean.FALSE);
	}

	public int asInt() {
		// There is no trimming, so " 5" throws NumberFormatException. A null string gives 0, and
		// so does any map or list parameter.
		return (stringValue != null ? Integer.parseInt(stringValue) : 0);
	}

	public List<StimateIntermediateResponseParameter> asList() {
		return listValue;
	}

	public Map<String, StimateIntermediateResponseParameter> asMap() {
		return mapValue;
	}

	public StimateIntermediateResponseParameter asParam(final int index) {
		// A bad index on a list throws IndexOutOfBoundsException. null comes back only when this
		// is not a list.
		return listValue != null ? listValue.get(index) : null;
	}

	public StimateIntermediateResponseParameter asParam(final String name) {
		return mapValue != null ? mapValue.get(name) : null;
	}

	public String asString() {
		return stringValue;
	}

	public String asString(final String name) {
		return (isMap() && asMap().containsKey(name) && asMap().get(name).isPrimitive() ? asMap().get(name).asString() : null);
	}

	public boolean isArray() {
		return listValue != null;
	}

	public boolean isMap() {
		return mapValue != null;
	}

	public boolean isNull() {
		return stringValue == null && mapValue == null && listValue == null;
	}

	public boolean isPrimitive() {
		// A leaf with a null string also counts as primitive, so asString(name) returns null for
		// it.
		return !isMap() && !isArray();
	}

	public void setStringValue(final String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public String toString() {
		// Shows only the string value, so map and list parameters print as null.
		return "StimateIntermediateResponseParameter [stringValue=" + stringValue + "]";
	}

}
