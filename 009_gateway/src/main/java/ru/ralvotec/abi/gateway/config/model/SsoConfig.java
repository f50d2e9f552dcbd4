/*
 * Carries the identity provider's certificate, entity id and sign-on service location as strings;
 * only getters are declared, so none of these methods changes them once the object is filled.
 */
package ru.ralvotec.abi.gateway.config.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The SSO identity provider settings of the configuration.
 */
public class SsoConfig extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String certificate;
	private String entityId;
	private String ssoServiceLocation;

	public String getCertificate() {
		return certificate;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getSsoServiceLocation() {
		return ssoServiceLocation;
	}
}
