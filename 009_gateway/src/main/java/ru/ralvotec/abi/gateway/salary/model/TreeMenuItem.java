/*
 * Read-only context-menu entry of id, image and name strings and checked and separator flags,
 * which stay false unless filled from outside since nothing here assigns them.
 */
package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An item of a tree's context menu.
 */
public class TreeMenuItem extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String image;
	private String name;
	private boolean checked;
	private boolean separator;

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isSeparator() {
		return separator;
	}
}
