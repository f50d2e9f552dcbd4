/*
 * Mutable result of a PFR SSO login: the authenticated flag, the chosen user and configuration
 * names, an error message and a help context, each stored by its own setter. A new instance
 * reports false and null strings until the setters fill it.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The result of a login with a PFR SSO passport: the user and configuration the server chose.
 */
public class PfrAuthenticationResult extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String configName;
	private String errorMessage;
	private String helpContext;
	private String userName;
	/**
	 * Defaults to false, so a result whose setter was never called reads as not authenticated.
	 */
	private boolean authenticated;

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getHelpContext() {
		return helpContext;
	}

	public void setHelpContext(String helpContext) {
		this.helpContext = helpContext;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
}
