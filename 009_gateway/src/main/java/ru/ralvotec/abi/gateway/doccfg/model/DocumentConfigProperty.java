/*
 * Serializable pair of a property identifier and its RecordValue, making up one
 * document-configuration property.
 */
package ru.ralvotec.abi.gateway.doccfg.model;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class DocumentConfigProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both fields stay null until their setters run, and toString then prints "null" for them.
	 */
	private String propertyId;
	private RecordValue recordValue;
	
	public String getPropertyId() {
		return propertyId;
	}
	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}
	public RecordValue getRecordValue() {
		return recordValue;
	}
	public void setRecordValue(RecordValue recordValue) {
		this.recordValue = recordValue;
	}
	
	@Override
	public String toString() {
		return "DocumentConfigProperty [propertyId=" + propertyId + ", recordValue=" + recordValue + "]";
	}
	
}
