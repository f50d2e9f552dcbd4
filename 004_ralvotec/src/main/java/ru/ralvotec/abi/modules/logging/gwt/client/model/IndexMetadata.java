/*
 * Serializable bean carrying only the name of a log index, with one getter and one setter.
 */
package ru.ralvotec.abi.modules.logging.gwt.client.model;

import java.io.Serializable;

/**
 * Старый (неактивный) индекс журнала.
 */
public class IndexMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
