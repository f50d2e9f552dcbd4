/*
 * Builds a new enabled SAML link entity from a UserInfo, filling it from the saml.idp,
 * saml.nameFormat and saml.nameValue attributes that the authenticator sets; no user is assigned
 * here.
 */
package ru.ralvotec.abi.modules.security.saml.extensions;

import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.saml.SamlSecurityConstants;
import ru.ralvotec.abi.modules.security.saml.model.SamlAuthDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;

public class SamlUserAuthDetailsCreatorExtension implements FunctionExtension<UserInfo, UserAuthnDetailsEntity> {
	@Override
	public UserAuthnDetailsEntity apply(UserInfo userInfo) {
		
		String id = userInfo.getId(SamlSecurityConstants.PROVIDER_TYPE);
		// A UserInfo with no SAML ID yields null, so no SAML link entity is built.
		if(id == null)
			return null;
		
		SamlAuthDetailsEntity result = new SamlAuthDetailsEntity();
		result.setEnabled(true);
		
		// These literals equal SamlSecurityConstants.ATTR_IDP, ATTR_NAME_FORMAT and
		// ATTR_NAME_VALUE.
		result.setIdp(userInfo.getAttribute("saml.idp"));
		result.setSubjectNameFormat(userInfo.getAttribute("saml.nameFormat"));
		result.setSubjectNameValue(userInfo.getAttribute("saml.nameValue"));
		
		return result;
	}
}
