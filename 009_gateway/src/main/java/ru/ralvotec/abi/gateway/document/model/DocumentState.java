package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A state a document can be moved to, with its caption and image.
 */
public class DocumentState extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String image;
	private String status;
	private boolean currentState;

	public String getCaption() {
		return caption;
	}

	public String getImage() {
		return image;
	}

	public String getStatus() {
		return status;
	}

	public boolean isCurrentState() {
		return currentState;
	}
}
