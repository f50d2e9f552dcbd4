package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class RefBookNoteDetailMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String caption;

	public String getId() {
		return id;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
