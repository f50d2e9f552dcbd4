/*
 * Holds security settings bound from properties under workspace.security; ignoreUnknownFields lets
 * unrecognised keys pass without error. The nested Rememberme and ContentSecurityPolicy objects
 * are created up front, so nested keys such as workspace.security.rememberme.enabled bind into
 * existing instances. Their getters return non-null values unless a setter is given null. The
 * field initializers supply the defaults when a key is absent, for example an encoder strength of
 * 6.
 */
package ru.ralvotec.abi.modules.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = SecurityConfugurationProperties.PREFIX, ignoreUnknownFields = true)
public class SecurityConfugurationProperties {
    public final static String PREFIX = "workspace.security";
    public final static String LOGOU_URL = PREFIX + "" + "logout-url";

    private int passwordEncoderStrength = 6;
    private String logoutUrl;

    private Rememberme rememberme = new Rememberme();
    private ContentSecurityPolicy csp = new ContentSecurityPolicy();

    public Rememberme getRememberme() {
        return rememberme;
    }

    public void setRememberme(Rememberme rememberme) {
        this.rememberme = rememberme;
    }

    public int getPasswordEncoderStrength() {
        return passwordEncoderStrength;
    }

    public void setPasswordEncoderStrength(int passwordEncoderStrength) {
        this.passwordEncoderStrength = passwordEncoderStrength;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public ContentSecurityPolicy getCsp() {
        return csp;
    }

    public void setCsp(ContentSecurityPolicy csp) {
        this.csp = csp;
    }

    /**
     * Remember-me settings bound from workspace.security.rememberme; enabled defaults to true and
     * the token timeout defaults to 60.
     */
    public static class Rememberme {

        /**
         * The full property key, built from PREFIX, for code that tests the enabled flag by name.
         */
        public static final String PROP_ENABLED = PREFIX + ".rememberme.enabled";

        private boolean enabled = true;
        private String key = "REMEMBER_ME_KEY_PLACEHOLDER";
        private int tokenTimeout = 60;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public int getTokenTimeout() {
            return tokenTimeout;
        }

        public void setTokenTimeout(int tokenTimeout) {
            this.tokenTimeout = tokenTimeout;
        }
    }

    /**
     * Content Security Policy settings bound from workspace.security.csp. Both flags default to
     * false, and defaultCsp starts as DEFAULT_POLICY.
     */
    public static class ContentSecurityPolicy {

        /**
         * Permits resources from the page's own origin, inline and eval'd script, data: URIs and
         * ws:/wss: connections.
         */
        public static final String DEFAULT_POLICY = "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: ws: wss:";

        private boolean disabled;
        private boolean reportOnly;
        private String defaultCsp = DEFAULT_POLICY;
        private String additionalPolicies;

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public String getDefaultCsp() {
            return defaultCsp;
        }

        public void setDefaultCsp(String defaultCsp) {
            this.defaultCsp = defaultCsp;
        }

        public String getAdditionalPolicies() {
            return additionalPolicies;
        }

        public void setAdditionalPolicies(String additionalPolicies) {
            this.additionalPolicies = additionalPolicies;
        }

        public boolean isReportOnly() {
            return reportOnly;
        }

        public void setReportOnly(boolean reportOnly) {
            this.reportOnly = reportOnly;
        }
    }

}
