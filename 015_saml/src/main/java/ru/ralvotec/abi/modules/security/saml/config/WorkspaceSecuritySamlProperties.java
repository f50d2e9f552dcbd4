/*
 * Holds SAML settings that Spring Boot binds from keys under workspace.security.saml, ignoring
 * unknown keys instead of failing the binding. Fields not set in configuration keep the defaults
 * given here. The string constants spell out full key names, for example PREFIX plus
 * ".default-idp" gives workspace.security.saml.default-idp. The login page extender reads
 * hideLoginForm and defaultIdp from this bean, and the consumer post-processor reads
 * idpResponseSkew.
 */
package ru.ralvotec.abi.modules.security.saml.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix=WorkspaceSecuritySamlProperties.PREFIX, ignoreUnknownFields=true)
public class WorkspaceSecuritySamlProperties {
	public static final String PREFIX = "workspace.security.saml";
	
	/**
	 * Key names are kebab-case; Spring Boot's relaxed binding maps them to the camelCase fields
	 * below, for example hide-login-form to hideLoginForm.
	 */
	public static final String HIDE_LOGIN_FORM = PREFIX + ".hide-login-form";
	public static final String DEFAULT_IDP = PREFIX + ".default-idp";
	public static final String KEY_STORE_RESOURCE = PREFIX + ".key-store-resource";
	public static final String KEY_STORE_PASSWORD = PREFIX + ".key-store-password";
	public static final String KEY_STORE_DEFAULTKEY = PREFIX + ".key-store-defaultkey";
	public static final String ENTITY_ID = PREFIX + ".entity-id";
	public static final String SUCCESS_URL = PREFIX + ".success-url";
	public static final String FAIL_URL = PREFIX + ".fail-url";
	public static final String SERVICE_PROVIDER_BASE_URL = PREFIX + ".service-provider-base-url";
	public static final String HIDE_LOGIN_FORM_ON_LOGOUT = PREFIX + ".hide-login-form-on-logout";
	
	
	/**
	 * When true, the login page redirects to the default IdP unless the request has
	 * showLoginForm=1, and only if metadata holds at least one IdP.
	 */
	private boolean hideLoginForm;
	private boolean hideLoginFormOnLogout;
	
	/**
	 * Appended unencoded as the idp query parameter of the /saml/login redirect when the login
	 * form is hidden; null unless configured.
	 */
	private String defaultIdp;
	
	/**
	 * Keystore location as a Spring resource string; the password and default key name below keep
	 * their built-in values unless their keys are set.
	 */
	private String keyStoreResource = "classpath:/saml/samlKeystore.jks";
	private String keyStorePassword = "<keystore-password>";
	private String keyStoreDefaultkey = "stimate";
	
	/**
	 * Default SP entity ID and app-relative success and fail paths; setting the matching key
	 * replaces each one.
	 */
	private String entityId = "ru:ralvotec:workspace:sp";
	private String successUrl = "/app";
	private String failUrl = "/login";
	
	/**
	 * Has no default and stays null unless configured.
	 */
	private String serviceProviderBaseUrl;
	
	/**
	 * The post-processor copies this into the response consumer's responseSkew before the consumer
	 * initializes.
	 */
	private int idpResponseSkew = 60;
	
	/**
	 * IdP metadata files ("classpath:" or a file path) with the IdP logout URL shown to the client.
	 */
	private List<Idp> idps = new ArrayList<>();
	
	
	public boolean isHideLoginForm() {
		return hideLoginForm;
	}
	public void setHideLoginForm(boolean hideLoginForm) {
		this.hideLoginForm = hideLoginForm;
	}
	
	
	public boolean isHideLoginFormOnLogout() {
		return hideLoginFormOnLogout;
	}
	public void setHideLoginFormOnLogout(boolean hideLoginFormOnLogout) {
		this.hideLoginFormOnLogout = hideLoginFormOnLogout;
	}
	
	
	public String getDefaultIdp() {
		return defaultIdp;
	}
	public void setDefaultIdp(String defaultIdp) {
		this.defaultIdp = defaultIdp;
	}
	
	
	public String getKeyStoreResource() {
		return keyStoreResource;
	}
	public void setKeyStoreResource(String keyStoreResource) {
		this.keyStoreResource = keyStoreResource;
	}
	
	
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}
	
	
	public String getKeyStoreDefaultkey() {
		return keyStoreDefaultkey;
	}
	public void setKeyStoreDefaultkey(String keyStoreDefaultkey) {
		this.keyStoreDefaultkey = keyStoreDefaultkey;
	}
	
	
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	
	public String getSuccessUrl() {
		return successUrl;
	}
	public void setSuccessUrl(String successUrl) {
		this.successUrl = successUrl;
	}
	
	
	public String getFailUrl() {
		return failUrl;
	}
	public void setFailUrl(String failUrl) {
		this.failUrl = failUrl;
	}
	
	
	public String getServiceProviderBaseUrl() {
		return serviceProviderBaseUrl;
	}
	public void setServiceProviderBaseUrl(String serviceProviderBaseUrl) {
		this.serviceProviderBaseUrl = serviceProviderBaseUrl;
	}
	
	
	public int getIdpResponseSkew() {
		return idpResponseSkew;
	}
	public void setIdpResponseSkew(int idpResponseSkew) {
		this.idpResponseSkew = idpResponseSkew;
	}	
	
	
	public List<Idp> getIdps() {
		return idps;
	}
	public void setIdps(List<Idp> idps) {
		this.idps = idps;
	}
	
	
	/**
	 * One entry per IdP, bound from an indexed list such as
	 * workspace.security.saml.idps[0].metadata and idps[0].logout-service-url.
	 */
	public static class Idp {
		private String metadata;
		private String logoutServiceUrl;
		
		public String getMetadata() {
			return metadata;
		}
		public void setMetadata(String metadata) {
			this.metadata = metadata;
		}
		
		public String getLogoutServiceUrl() {
			return logoutServiceUrl;
		}
		public void setLogoutServiceUrl(String logoutServiceUrl) {
			this.logoutServiceUrl = logoutServiceUrl;
		}
	}

}
