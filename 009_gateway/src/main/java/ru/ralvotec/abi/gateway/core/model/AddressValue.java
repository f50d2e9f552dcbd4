/*
 * Holds one address part as seven strings. Caption, current and id have only getters, while code,
 * field name, short name and value have setters, so an edit through this class can change just
 * those four.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * One part of an address (region, street, house...) as the address editor shows and edits it.
 */
public class AddressValue extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String code;
	private String current;
	private String fieldName;
	private String id;
	private String shortName;
	/**
	 * Value and code are set separately; nothing here keeps them in step with each other.
	 */
	private String value;

	public String getCaption() {
		return caption;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCurrent() {
		return current;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getId() {
		return id;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
