/*
 * Serializable pair of a property id and its RecordValue; ReportsGateway reads and saves these as
 * one array per report.
 */
package ru.ralvotec.abi.gateway.reports.model;

import java.io.Serializable;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class ReportSetting implements Serializable {
	private static final long serialVersionUID = 1L;
	private String propertyId;
	/**
	 * Holds the setting's value; both fields stay null until their setters are called.
	 */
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
		return "ReportSetting [propertyId=" + propertyId + ", recordValue="
				+ recordValue + "]";
	}
	
	
}
