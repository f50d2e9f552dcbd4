/*
 * Read-only menu entry with code, name and image strings that nests further entries of its own
 * type.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An item of the payroll categories menu.
 */
public class PayrollMenuItemMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String code;
	private String image;
	/**
	 * The array holds items of this same class, so one root item carries the whole menu tree;
	 * nothing here sets it.
	 */
	private PayrollMenuItemMetadata[] items;
	private String name;

	public String getCode() {
		return code;
	}

	public String getImage() {
		return image;
	}

	public PayrollMenuItemMetadata[] getItems() {
		return items;
	}

	public String getName() {
		return name;
	}
}
