/*
 * A plain bean whose fields reach JSON by different routes: id, name and alwaysNull through getter
 * and setter pairs, protectedField and defaultField through @JsonProperty on the field,
 * publicField by being public, and privateField only through a setter with a non-bean name.
 * toString prints every field except privateField and alwaysNull, plus the fixed calculated value.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TestGroup {

	private Integer id;

	private String name;

	private transient String transientField;

	private String privateField;

	@JsonProperty
	protected String protectedField;

	@JsonProperty
	String defaultField;

	public String publicField;

	private String alwaysNull;

	public TestGroup() {
	}

	public TestGroup(Integer id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public String getTransientField() {
		return transientField;
	}

	public void setTransientField(String transientField) {
		this.transientField = transientField;
	}

	public void setProtectedFieldValue(String protectedField) {
		this.protectedField = protectedField;
	}

	public void setDefaultFieldValue(String defaultField) {
		this.defaultField = defaultField;
	}

	public void setPrivateFieldValue(String privateField) {
		this.privateField = privateField;
	}

	@JsonIgnore
	public String getCalculatedProperty() {
		return "calculated";
	}

	public void setCalculatedProperty(String value) {
		// do nothing
	}

	public String getAlwaysNull() {
		return alwaysNull;
	}

	public void setAlwaysNull(String alwaysNull) {
		this.alwaysNull = alwaysNull;
	}

	@Override
	public String toString() {
		return "TestGroup [id=" + id + ", name=" + name + ", transientField=" + transientField + ", protectedField="
				+ protectedField + ", defaultField=" + defaultField + ", publicField=" + publicField + ", calculated="
				+ getCalculatedProperty() + "]";
	}

}
