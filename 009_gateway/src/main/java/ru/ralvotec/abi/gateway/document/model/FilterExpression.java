/*
 * One comparison in a filter: an operation, a referenced object and a string value. Whether a
 * value is needed depends on operation.isRequiresArgument. The class does not check this, so any
 * combination can be set.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;

public class FilterExpression implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private FilterExpressionOperation operation;
	private String objRef;
	private String value;
	
	public FilterExpressionOperation getOperation() {
		return operation;
	}
	public void setOperation(FilterExpressionOperation operation) {
		this.operation = operation;
	}
	public String getObjRef() {
		return objRef;
	}
	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public String toString() {
		return "FilterExpression [operation=" + operation + ", objRef="
				+ objRef + ", value=" + value + "]";
	}
	
	
}
