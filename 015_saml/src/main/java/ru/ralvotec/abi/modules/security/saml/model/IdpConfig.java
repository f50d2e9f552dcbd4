package ru.ralvotec.abi.modules.security.saml.model;

/**
 * One SAML identity provider as the client sees it: login button and single logout.
 */
public class IdpConfig {
	private String entityId;
	private String description;
	private String logoutServiceUrl;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLogoutServiceUrl() {
		return logoutServiceUrl;
	}

	public void setLogoutServiceUrl(String logoutServiceUrl) {
		this.logoutServiceUrl = logoutServiceUrl;
	}
}
