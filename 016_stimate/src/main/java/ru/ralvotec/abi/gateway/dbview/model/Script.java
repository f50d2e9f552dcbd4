package ru.ralvotec.abi.gateway.dbview.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * SQL script of the DB view: its text, the connection it runs on and whether it is a modifying
 * request.
 */
public class Script extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String connName;
	private String value;
	private boolean modifyRequest;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConnName() {
		return connName;
	}

	public void setConnName(String connName) {
		this.connName = connName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isModifyRequest() {
		return modifyRequest;
	}

	public void setModifyRequest(boolean modifyRequest) {
		this.modifyRequest = modifyRequest;
	}
}
