/*
 * Adds a hidden element at the start of the page body. The element carries the five configured
 * download and store addresses as attributes for page code to read.
 */
package ru.ralvotec.abi.browser.extension;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.workspace.extensions.AbstractWorkspaceTemplateExtension;

@Component
@Order(2)
public class WorkspaceExtension extends AbstractWorkspaceTemplateExtension {

    @Autowired
    private BrowserExtensionConfigurationProperties browserExtensionConfigurationProperties;

    @Override
    public String beginBody(String templateName) {
        // Produces, for example, <div id="WorkspaceEx" workspace-host-app-windows-link = "…" …
        // opera-addon-link = "…" style="display:none"></div>, with each value copied from the
        // properties bean as is.
        return String.format(
                "<div id=\"%s\" %s = \"%s\" %s = \"%s\" %s = \"%s\" %s = \"%s\" %s = \"%s\" style=\"display:none\"></div>",
                "WorkspaceEx",
                "workspace-host-app-windows-link",
                browserExtensionConfigurationProperties.getWorkspaceHostAppWindowsLink(),
                "workspace-host-app-linux-link",
                browserExtensionConfigurationProperties.getWorkspaceHostAppLinuxLink(),
                "google-webstore-link",
                browserExtensionConfigurationProperties.getGoogleLink(),
                "firefox-addon-link",
                browserExtensionConfigurationProperties.getFirefoxLink(),
                "opera-addon-link",
                browserExtensionConfigurationProperties.getOperaLink()
        );
    }
}
