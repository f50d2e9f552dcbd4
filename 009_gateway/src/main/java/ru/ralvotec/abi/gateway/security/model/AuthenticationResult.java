/*
 * Outcome of a login attempt, created only through two static factories because the constructor is
 * private. A failure carries just an error message; a success carries the session id and three
 * right flags. Only helpContext can change afterwards.
 */
package ru.ralvotec.abi.gateway.security.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class AuthenticationResult extends BaseStimateModel {

	private static final long serialVersionUID = 1L;

	private boolean authenticated;
	private boolean superUserRight;
	private boolean adminRight;
	private boolean configRight;
	private String errorMessage;
	private String sessionId;
	private String helpContext;

	private AuthenticationResult() {

	}

	/**
	 * sessionId stays null and every boolean stays false, so callers must check isAuthenticated
	 * before using the session.
	 */
	public static AuthenticationResult createNotAuthenticated(String errorMessage) {
		AuthenticationResult result = new AuthenticationResult();
		result.errorMessage = errorMessage;
		return result;
	}

	/**
	 * Parameter order is admin, config, super user, which differs from the field order;
	 * errorMessage stays null.
	 */
	public static AuthenticationResult createAuthenticated(String sessionId, boolean adminRights, boolean configRights,
			boolean superUserRights) {
		AuthenticationResult result = new AuthenticationResult();
		result.sessionId = sessionId;
		result.authenticated = true;
		result.adminRight = adminRights;
		result.configRight = configRights;
		result.superUserRight = superUserRights;
		return result;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean isSuperUserRight() {
		return superUserRight;
	}

	public boolean isAdminRight() {
		return adminRight;
	}

	public boolean isConfigRight() {
		return configRight;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getHelpContext() {
		return helpContext;
	}

	public void setHelpContext(String helpContext) {
		this.helpContext = helpContext;
	}

}
