package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Whether a menu item of a document grid is enabled.
 */
public class MenuItemStatus extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private boolean disabled;

	public String getId() {
		return id;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
