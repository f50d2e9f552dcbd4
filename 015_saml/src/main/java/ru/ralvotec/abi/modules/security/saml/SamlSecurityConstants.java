/*
 * Builds the SAML provider type and the module ID, the attribute keys for a user's IdP identity
 * and the SAML URLs from fixed string parts.
 */
package ru.ralvotec.abi.modules.security.saml;

public class SamlSecurityConstants {
	public static final String MODULE_ID = "security.saml";
	
	public static final String PROVIDER_TYPE = "saml";
	/**
	 * Each key is the provider type plus a suffix, so "saml" gives "saml.idp", "saml.nameFormat"
	 * and "saml.nameValue".
	 */
	public static final String ATTR_IDP = PROVIDER_TYPE + ".idp";
	public static final String ATTR_NAME_FORMAT = PROVIDER_TYPE + ".nameFormat";
	public static final String ATTR_NAME_VALUE = PROVIDER_TYPE + ".nameValue";
	
	public static final String SAML_URL = "/saml";
	public static final String LOGIN_PAGE_URL = "/saml/login";
}
