/*
 * SimpleTableMetadata subclass adding a time string and two int constants; each constructor only
 * forwards its arguments to the matching superclass constructor.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

public class TimesheetMetadata extends SimpleTableMetadata {

	private static final long serialVersionUID = -8692003614397496970L;

	/**
	 * MONTHLY and DAILY are not referenced anywhere in this class.
	 */
	public final static int MONTHLY = 1;
	public final static int DAILY = 2;
	
	private String time;

	public TimesheetMetadata(){
		super();
	}
	
	public TimesheetMetadata(String caption, String objType) {
		super(caption, objType);
	}

	public TimesheetMetadata(String caption) {
		super(caption);
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	
}
