/*
 * Serializable holder pairing an array of accrual modes with an array of accrual items, read and
 * written through plain getters and setters.
 */
package ru.ralvotec.abi.gateway.salary.model;

import java.io.Serializable;
import java.util.Arrays;

public class Accrual implements Serializable{

	private static final long serialVersionUID = 4600823834291881004L;

	private AccrualMode[] modes;
	/**
	 * Starts as an empty array, so getItems is non-null until setItems passes null; modes has no
	 * default and starts null.
	 */
	private AccrualItem[] items = new AccrualItem[0];

	
	public AccrualMode[] getModes() {
		return modes;
	}
	public void setModes(AccrualMode[] modes) {
		this.modes = modes;
	}

	public AccrualItem[] getItems() {
		return items;
	}

	public void setItems(AccrualItem[] items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "Accrual [" + (modes != null ? "modes=" + Arrays.toString(modes) + ", " : "")
				+ (items != null ? "items=" + Arrays.toString(items) : "") + "]";
	}
	
	
	
}
