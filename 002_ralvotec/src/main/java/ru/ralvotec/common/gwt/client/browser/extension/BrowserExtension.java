/*
 * Declares how client code talks to a browser extension: through a marker DOM element and through
 * window messages. It also holds the element id and attribute names that this exchange relies on.
 * Callers get the shared implementation from get().
 */
package ru.ralvotec.common.gwt.client.browser.extension;

import com.google.gwt.user.client.ui.HTML;

import elemental2.promise.Promise;

import ru.ralvotec.common.gwt.client.browser.extension.params.Params;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public interface BrowserExtension {
    /**
     * Id of the page element that checkInstalled looks up; if that element is absent,
     * checkInstalled throws instead of answering.
     */
    String WORKSPACE_EXTENSION_ELEMENT_ID = "WorkspaceEx";

    /**
     * Only the presence of this attribute is checked, not its value.
     */
    String IS_INSTALLED_ATTR_NAME = "is-installed";
    String WORKSPACE_HOST_APP_WINDOWS_LINK_ATTR_NAME = "workspace-host-app-windows-link";
    String WORKSPACE_HOST_APP_LINUX_LINK_ATTR_NAME = "workspace-host-app-linux-link";
    String GOOGLE_WEBSTORE_LINK_ATTR_NAME = "google-webstore-link";
    String FIREFOX_ADDON_LINK_ATTR_NAME = "firefox-addon-link";
    String OPERA_ADDON_LINK_ATTR_NAME = "opera-addon-link";

    /**
     * Page linked from the installation hint in getInstallationInfo.
     */
    String WORKSPACE_EX_TEST_PAGE_LINK = "https://www.vendor.example/workspaceextest/";

    /**
     * Always returns the same eagerly created instance.
     */
    static BrowserExtension get() {
        return BrowserExtensionImpl.get();
    }

    boolean checkInstalled();

    HTML getInstallationInfo();

    Promise<Result> sendRequest(Params params);
}
