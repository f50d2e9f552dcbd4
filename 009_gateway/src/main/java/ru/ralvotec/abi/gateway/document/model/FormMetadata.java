/*
 * Describes one print form of a document by its id and name; both are read-only, as the class has
 * no setters.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A print form of a document.
 */
public class FormMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
