/*
 * Text value of a detail, with a read-only marker held as an int that stays 0 until set.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;

public class DocumentTextDetailValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	
	private int readOnly;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(int readOnly) {
		this.readOnly = readOnly;
	}
	
	
}
