/*
 * Holds the id, name and server of one organisation as mutable properties, with a second
 * constructor that takes the id and name.
 */
package ru.ralvotec.abi.gateway.connection.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * An organisation of a .drx connection file (section ssOrgs).
 */
public class ConnectionOrganization extends BaseStimateModel implements ConnectionModelIdentified {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String server;

	public ConnectionOrganization() {
	}

	/**
	 * Leaves server null; call setServer afterwards when the record has one.
	 */
	public ConnectionOrganization(int id, String name) {
		this.id = id;
		this.name = name;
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

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
