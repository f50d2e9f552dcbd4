/*
 * Serializable holder pairing a string id, a RecordValue and an Integer state, with getters and
 * setters for each and a toString that lists all three.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.io.Serializable;

public class StimateFilterValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private RecordValue recordValue;
	private Integer state;
	private String id;
	
	/**
	 * Leaves all three fields null; callers fill them through the setters.
	 */
	public StimateFilterValue() {		
	}
	
	public StimateFilterValue(String id, RecordValue recordValue, Integer state) {
		this.id = id;
		this.recordValue = recordValue;
		this.state = state;
	}

	/**
	 * Note the order: value comes before objRef in this signature, but RecordValue is built with
	 * objRef first and value second.
	 */
	public StimateFilterValue(String id, String value, String objRef, Integer state) {
		this(id, new RecordValue(objRef, value), state);
	}

	public RecordValue getRecordValue() {
		return recordValue;
	}

	public void setRecordValue(RecordValue recordValue) {
		this.recordValue = recordValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "StimateFilterValue [recordValue=" + recordValue + ", state="
				+ getState() + ", id=" + id + "]";
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}
	
}
