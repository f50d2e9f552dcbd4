/*
 * Holds workspace settings that Spring Boot binds from properties under the workspace prefix,
 * split into nested navigation, errors, preferences and server sections. Unknown property names
 * are ignored, so a misspelt key leaves its default in place. The navigation, errors, preferences
 * and server sections start as fresh instances, so their getters return non-null values unless a
 * setter replaces one with null. The key constants spell out full property paths for code that
 * reads settings by key instead of through this bean.
 */
package ru.ralvotec.abi.workspace;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import ru.ralvotec.common.gwt.client.storage.StorageType;

@Component
@ConfigurationProperties(prefix = WorkspaceConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class WorkspaceConfigurationProperties {

    public static final String PREFIX = "workspace";

    /**
     * Full key of Errors.showErrorImmediately; relaxed binding maps the kebab-case segment to that
     * field.
     */
    public static final String ERRORS_SHOW_ERROR_IMMEDIATELY = PREFIX + ".errors.show-error-immediately";

    /**
     * Full key of the client storage setting, with its default value kept as a plain string.
     */
    public static final String PREFS_CLIENT_STORAGE = PREFIX + ".preferences.client.storage";
    public static final String PREFS_CLIENT_STORAGE_DEFAULT = "client";

    private Navigation navigation = new Navigation();

    private Errors errors = new Errors();

    private PreferencesConfigurationProperties preferences = new PreferencesConfigurationProperties();

    private WorkspaceServerConfigurationProperties server = new WorkspaceServerConfigurationProperties();

    public Navigation getNavigation() {
        return navigation;
    }

    public void setNavigation(Navigation navigation) {
        this.navigation = navigation;
    }

    public Errors getErrors() {
        return errors;
    }

    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    public PreferencesConfigurationProperties getPreferences() {
        return preferences;
    }

    public void setPreferences(PreferencesConfigurationProperties preferences) {
        this.preferences = preferences;
    }

    public WorkspaceServerConfigurationProperties getServer() {
        return server;
    }

    public void setServer(WorkspaceServerConfigurationProperties server) {
        this.server = server;
    }

    /**
     * Bound from workspace.navigation; defaultToken stays null when the property is absent.
     */
    public static class Navigation {

        private String defaultToken;

        public String getDefaultToken() {
            return defaultToken;
        }

        public void setDefaultToken(String defaultToken) {
            this.defaultToken = defaultToken;
        }

    }

    /**
     * Bound from workspace.errors; showErrorImmediately is false unless set.
     */
    public static class Errors {

        private boolean showErrorImmediately;

        public boolean isShowErrorImmediately() {
            return showErrorImmediately;
        }

        public void setShowErrorImmediately(boolean showErrorImmediately) {
            this.showErrorImmediately = showErrorImmediately;
        }

    }

    /**
     * Storage falls back to StorageType.Client when no storage property is bound.
     */
    public static class ClientPreferencesConfigurationProperties {

        private StorageType storage = StorageType.Client;

        public StorageType getStorage() {
            return storage;
        }

        public void setStorage(StorageType storage) {
            this.storage = storage;
        }

    }

    public static class PreferencesConfigurationProperties {

        /**
         * Unlike the other sections this field has no initializer, so it is null until binding or
         * setClient supplies a value, and callers reading storage must allow for that.
         */
        private ClientPreferencesConfigurationProperties client;

        public ClientPreferencesConfigurationProperties getClient() {
            return client;
        }

        public void setClient(ClientPreferencesConfigurationProperties client) {
            this.client = client;
        }
    }

    /**
     * Template names used for the login and application pages, defaulting to login and app.
     */
    public static class WorkspaceServerConfigurationProperties {

        private String loginPageTemplateName = "login";

        private String appPageTemplateName = "app";

        public String getLoginPageTemplateName() {
            return loginPageTemplateName;
        }

        public void setLoginPageTemplateName(String loginPageTemplateName) {
            this.loginPageTemplateName = loginPageTemplateName;
        }

        public String getAppPageTemplateName() {
            return appPageTemplateName;
        }

        public void setAppPageTemplateName(String appPageTemplateName) {
            this.appPageTemplateName = appPageTemplateName;
        }
    }


}
