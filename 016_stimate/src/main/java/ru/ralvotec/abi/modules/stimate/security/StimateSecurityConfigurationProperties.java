/*
 * Holds the security settings that Spring Boot binds from keys under stimate.security, using
 * relaxed names such as login-by-session-id-enabled for loginBySessionIdEnabled. Unknown keys
 * under that prefix are ignored rather than failing startup. StimateSecurityConfig reads the two
 * login flags to decide which filters to install. The security module passes the same instance to
 * its authenticators and its authentication-details extender.
 */
package ru.ralvotec.abi.modules.stimate.security;

import java.net.URI;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = StimateSecurityConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class StimateSecurityConfigurationProperties {
	public static final String PREFIX = "stimate.security";

	/**
	 * Full property key for the password-change switch, built from PREFIX so it stays in step with
	 * the binding prefix. It resolves to stimate.security.user-password-change-disabled.
	 */
	public static final String USER_PASSWORD_CHANGE_DISABLED = PREFIX + ".user-password-change-disabled";

	/**
	 * A plain boolean field, so it defaults to false when the key is absent.
	 */
	private boolean autoAssignStimateAdminSystemAdminRole;

	private boolean userPasswordChangeDisabled;

	/**
	 * Login by session id is on unless configured off. PFR passport login, further down, is off
	 * unless configured on.
	 */
	private boolean loginBySessionIdEnabled = true;

	/**
	 * Used when no value is configured. The default can be replaced through the setter during
	 * property binding.
	 */
	private String ssoDefaultWorkplace = "Пользователи ЕТВ";

	private String pfrDefaultWorkplace = "Администратор";

	private boolean loginByPfrPassportEnabled = false;

	/**
	 * Has no default and stays null unless the key is set, so readers must handle an absent URI.
	 */
	private URI refreshPfrTokenUrl;

	public boolean isAutoAssignStimateAdminSystemAdminRole() {
		return autoAssignStimateAdminSystemAdminRole;
	}

	public void setAutoAssignStimateAdminSystemAdminRole(boolean autoAssignStimateAdminSystemAdminRole) {
		this.autoAssignStimateAdminSystemAdminRole = autoAssignStimateAdminSystemAdminRole;
	}

	public boolean isLoginBySessionIdEnabled() {
		return loginBySessionIdEnabled;
	}

	public void setLoginBySessionIdEnabled(boolean loginBySessionIdEnabled) {
		this.loginBySessionIdEnabled = loginBySessionIdEnabled;
	}

	public boolean isUserPasswordChangeDisabled() {
		return userPasswordChangeDisabled;
	}

	public void setUserPasswordChangeDisabled(boolean userPasswordChangeDisabled) {
		this.userPasswordChangeDisabled = userPasswordChangeDisabled;
	}

	/**
	 * 
	 * @return название рабочего места по умолчанию для пользователей единого
	 *         входа
	 */
	public String getSsoDefaultWorkplace() {
		return ssoDefaultWorkplace;
	}

	/**
	 * Устанавливает название рабочего места по умолчанию для пользователей
	 * единого входа
	 */
	public void setSsoDefaultWorkplace(String ssoDefaultWorkplace) {
		this.ssoDefaultWorkplace = ssoDefaultWorkplace;
	}

	public String getPfrDefaultWorkplace() {
		return pfrDefaultWorkplace;
	}

	public void setPfrDefaultWorkplace(String pfrDefaultWorkplace) {
		this.pfrDefaultWorkplace = pfrDefaultWorkplace;
	}

	public boolean isLoginByPfrPassportEnabled() {
		return loginByPfrPassportEnabled;
	}

	public void setLoginByPfrPassportEnabled(boolean loginByPfrPassportEnabled) {
		this.loginByPfrPassportEnabled = loginByPfrPassportEnabled;
	}

	public URI getRefreshPfrTokenUrl() {
		return refreshPfrTokenUrl;
	}

	public void setRefreshPfrTokenUrl(URI refreshPfrTokenUrl) {
		this.refreshPfrTokenUrl = refreshPfrTokenUrl;
	}

}
