/*
 * Holds the updater settings bound from keys under workspace.updates, such as
 * workspace.updates.fixed-delay. The field defaults apply when a key is absent. UpdaterConfig
 * reads enabled and the two delays to schedule checks. WorkspaceAppUpdater reads the base URL,
 * channel and extension to build repository queries.
 */
package ru.ralvotec.workspace.updater;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import ru.ralvotec.workspace.updater.model.UpdatesChannel;

@Component
@ConfigurationProperties(prefix = WorkspaceUpdaterConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class WorkspaceUpdaterConfigurationProperties {
    public static final String PREFIX = "workspace.updates";
    /**
     * Full keys of the base URL and channel settings, built from the shared prefix.
     */
    public static final String MAVEN_BASE_URL = PREFIX + ".maven-base-url";
    public static final String CHANNEL = PREFIX + ".channel";

    /**
     * Whether the updater is enabled or not.
     */
    private boolean enabled = true;

    /**
     * Start delay interval in seconds
     */
    private int initialDelay = 3;

    /**
     * Repeat delay interval in seconds
     */
    private int fixedDelay = 60 * 60;

    /**
     * Maven base url.
     */
    private String mavenBaseUrl = "https://nexus.vendor.example";

    /**
     * The default channel is Prod. The channel is passed to the repository factory together with
     * the base URL.
     */
    private UpdatesChannel channel = UpdatesChannel.Prod;
    
    /**
     * A null or empty value means the extension comes from the running archive, falling back to
     * war.
     */
    private String appExtension;
    

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Seconds before the first check; the default is 3.
     */
    public int getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(int initialDelay) {
        this.initialDelay = initialDelay;
    }

    /**
     * Seconds between the end of one check and the start of the next; the default of 3600 is one
     * hour.
     */
    public int getFixedDelay() {
        return fixedDelay;
    }

    public void setFixedDelay(int fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    public String getMavenBaseUrl() {
        return mavenBaseUrl;
    }

    public void setMavenBaseUrl(String mavenBaseUrl) {
        this.mavenBaseUrl = mavenBaseUrl;
    }

    public UpdatesChannel getChannel() {
        return channel;
    }

    public void setChannel(UpdatesChannel channel) {
        this.channel = channel;
    }

    public String getAppExtension() {
        return appExtension;
    }

    public void setAppExtension(String appExtension) {
        this.appExtension = appExtension;
    }
    
}
