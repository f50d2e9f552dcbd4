/*
 * Holds one history entry of a parameter: its id, date, object reference, text and an edit value.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * One value of a parameter's history.
 */
public class ParamHistory extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * The date is kept as a string, so this class does no parsing or format check on it.
	 */
	private String date;
	private String id;
	private String objRef;
	private String text;
	private String editVal;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjRef() {
		return objRef;
	}

	public void setObjRef(String objRef) {
		this.objRef = objRef;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setEditVal(String editVal) {
		this.editVal = editVal;
	}
}
