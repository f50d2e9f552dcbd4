package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A saved document sample of a user in a section.
 */
public class DocumentTemplate extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String section;
	private String user;

	public String getName() {
		return name;
	}

	public String getSection() {
		return section;
	}

	public String getUser() {
		return user;
	}
}
