/*
 * SAML configuration sent to the client: the identity provider list, with "saml" as the
 * authenticator type id.
 */
package ru.ralvotec.abi.modules.security.saml.model;

import java.util.List;

public class SamlConfigModel {
	public static final String ID = "saml";
	private List<IdpConfig> idps;

	public List<IdpConfig> getIdps() {
		return idps;
	}

	public void setIdps(List<IdpConfig> idps) {
		this.idps = idps;
	}
}
