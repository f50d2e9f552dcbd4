package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets;

/**
 * Day mask being edited in {@link DayMaskDialog}: the value it starts from and the value chosen in
 * the dialog (both are the mask number as text).
 */
public class DayMaskContext {
	private String oldValue;
	private String newValue;

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
