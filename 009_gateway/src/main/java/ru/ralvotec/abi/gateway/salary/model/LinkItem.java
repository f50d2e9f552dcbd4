/*
 * Read-only bean of four strings (code, name, color and image); no method here assigns them, so
 * each stays null unless filled from outside the class.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An item of the tree of kind-of-payment links.
 */
public class LinkItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String code;
	private String color;
	private String image;
	private String name;

	public String getCode() {
		return code;
	}

	public String getColor() {
		return color;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}
}
