/*
 * Holds one named database parameter value, keyed by its own id and by the index of the connection
 * it belongs to; all four fields are plain mutable properties.
 */
package ru.ralvotec.abi.gateway.connection.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A database parameter of a .drx connection file (section ssDBParams) for one connection index.
 */
public class ConnectionDbParam extends BaseStimateModel implements ConnectionModelIdentified {
	private static final long serialVersionUID = 1L;

	/**
	 * Separates the parameters of different connections; like id it starts at 0 until set, so a
	 * freshly built object points at connection 0.
	 */
	private int connectionIndex;
	private int id;
	private String name;
	private String value;

	public int getConnectionIndex() {
		return connectionIndex;
	}

	public void setConnectionIndex(int connectionIndex) {
		this.connectionIndex = connectionIndex;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
