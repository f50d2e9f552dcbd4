/*
 * Filter made of FilterField entries, each binding a parameter to its expressions. toString prints
 * the array through Arrays.toString, which shows null when the array is unset.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;
import java.util.Arrays;

public class DocumentFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private FilterField fields[];

	public FilterField[] getFields() {
		return fields;
	}

	public void setFields(FilterField[] fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return "DocumentFilter [fields=" + Arrays.toString(fields) + "]";
	}
	
	
}
