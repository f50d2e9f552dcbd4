/*
 * Shared string keys for certificate login: the provider type that keys certificate ids and the
 * authenticator, the attribute names copied between user info, user details and stored records,
 * the login URL with its request parameters, and the validity date pattern.
 */
package ru.ralvotec.abi.modules.security.certificate;

public final class CertificateSecurityConstants {
	public static final String HEADER = "Ключ ЭП";

	/**
	 * Same value as CertificateServerModule.ID.
	 */
	public static final String MODULE_ID = "security.certificate";

	public static final String PROVIDER_TYPE = "certificate";
	
	//UserInfo attributes
	public static final String ATTR_SERIAL_NUMBER = "certificate.serialNumber";
	public static final String ATTR_SUBJECT_SHORT = "certificate.subjectShort";
	public static final String ATTR_SUBJECT = "certificate.subject";
	public static final String ATTR_ISSUER_SHORT = "certificate.issuerShort";
	public static final String ATTR_ISSUER = "certificate.issuer";
	public static final String ATTR_NOT_BEFORE = "certificate.notBefore";
	public static final String ATTR_NOT_AFTER = "certificate.notAfter";
	public static final String ATTR_STAMP = "certificate.stamp";
	public static final String ATTR_ENABLED = "certificate.enabled";
	
	public static final String CERTIFICATE_LOGIN_PAGE_URL = "/login";
	public static final String CERTIFICATE_LOGIN_PAGE_PARAM_SIGN = "skey";
	/**
	 * When several usable records share one stamp, this parameter selects the user by numeric id.
	 */
	public static final String CERTIFICATE_LOGIN_PAGE_PARAM_USER = "suser";

	/**
	 * The creator and updater parse validity dates with this pattern, and the extender formats
	 * them with it, so both sides must use the same text.
	 */
	public static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

}
