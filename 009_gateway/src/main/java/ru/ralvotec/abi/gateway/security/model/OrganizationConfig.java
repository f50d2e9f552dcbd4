/*
 * Named model pairing an organization name from the base class with a configuration name; toString
 * prints both.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateNamedModel;

public class OrganizationConfig extends BaseStimateNamedModel {

	private static final long serialVersionUID = 1L;

	private String config;
	

	public OrganizationConfig() {}

	public OrganizationConfig(String name) {
		super(name);
	}

	public OrganizationConfig(String name, String config) {
		super(name);
		this.config = config;
	}

	public String getConfig() {
		return config;
	}

	/**
	 * The parameter is called configName but is stored into config, which getConfig reads back.
	 */
	public void setConfig(String configName) {
		this.config = configName;
	}

	@Override
	public String toString() {
		return "OrganizationConfig [name="+getName()+"; config="+getConfig()+"]";
	}

}
