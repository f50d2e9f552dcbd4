package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class PfrAuthenticationResult extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String configName;
	private String errorMessage;
	private String helpContext;
	private String userName;
	private boolean authenticated;

	public String getConfigName() {
		return configName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getHelpContext() {
		return helpContext;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
}
