/*
 * Holds a button's caption, id and hidden flag; only the id can be changed here, and hidden
 * defaults to false.
 */
package ru.ralvotec.abi.gateway.core.model;

/**
 * A button of a parameters dialog.
 */
public class DialogButtonMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String id;
	private boolean hidden;

	public String getCaption() {
		return caption;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isHidden() {
		return hidden;
	}
}
