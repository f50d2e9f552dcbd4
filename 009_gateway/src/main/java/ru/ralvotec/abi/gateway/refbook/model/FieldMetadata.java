package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A field of a record set as the server describes it: name, title, type and display width.
 */
public class FieldMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private int displayWidth;
	private String name;
	private String title;
	private int type;

	public int getDisplayWidth() {
		return displayWidth;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
