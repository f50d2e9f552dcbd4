/*
 * Holds the download and store addresses for the browser extension and its host application, bound
 * by Spring from properties under stimate.browser.extension.
 */
package ru.ralvotec.abi.browser.extension;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = BrowserExtensionConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class BrowserExtensionConfigurationProperties {
    /**
     * With Spring's relaxed binding, for example stimate.browser.extension.google-link sets
     * googleLink; ignoreUnknownFields lets unrelated keys under this prefix pass without error.
     */
    public final static String PREFIX = "stimate.browser.extension";

    /**
     * Each initial value applies only when no matching property is set; a bound property replaces
     * it through the setter.
     */
    private String workspaceHostAppWindowsLink = "https://downloads.example/public/WorkspaceEx/latest/WorkspaceHostApp.exe";
    private String workspaceHostAppLinuxLink = "https://downloads.example/public/WorkspaceEx/latest/install.sh";
    private String googleLink = "https://chrome.google.com/webstore/detail/CHROME_EXTENSION_ID";
    private String firefoxLink = "https://addons.mozilla.org/ru/firefox/addon/workspaceex/";
    private String operaLink = "https://addons.opera.com/ru/extensions/details/workspaceex/";

    public String getGoogleLink() {
        return googleLink;
    }

    public void setGoogleLink(String googleLink) {
        this.googleLink = googleLink;
    }

    public String getFirefoxLink() {
        return firefoxLink;
    }

    public void setFirefoxLink(String firefoxLink) {
        this.firefoxLink = firefoxLink;
    }

    public String getOperaLink() {
        return operaLink;
    }

    public void setOperaLink(String operaLink) {
        this.operaLink = operaLink;
    }

    /**
     * WorkspaceExtension reads this value along with the other four links to fill its hidden
     * element.
     */
    public String getWorkspaceHostAppWindowsLink() {
        return workspaceHostAppWindowsLink;
    }

    public void setWorkspaceHostAppWindowsLink(String workspaceHostAppWindowsLink) {
        this.workspaceHostAppWindowsLink = workspaceHostAppWindowsLink;
    }

    public String getWorkspaceHostAppLinuxLink() {
        return workspaceHostAppLinuxLink;
    }

    public void setWorkspaceHostAppLinuxLink(String workspaceHostAppLinuxLink) {
        this.workspaceHostAppLinuxLink = workspaceHostAppLinuxLink;
    }
}
