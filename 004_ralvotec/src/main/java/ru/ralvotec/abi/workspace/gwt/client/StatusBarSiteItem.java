/*
 * Site item whose component is the status bar of the host it is attached to. onAttached takes that
 * bar from a StatusBarSite host, and both getters throw IllegalStateException until isAttached()
 * is true.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.workspace.gwt.client.impl.StatusBarSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceStatusBar;

/**
 * Элемент сайта со статус-баром
 */
public abstract class StatusBarSiteItem extends SiteItem implements IsComponent {
    /**
     * Set only in onAttached, so it stays null before the first attach.
     */
    private WorkspaceStatusBar statusBar;

    public StatusBarSiteItem(String id, String title) {
        super(id, title);
    }

    @Override
    public void onAttached(SiteHost siteHost) {
        // The host check runs before super.onAttached, so a host without a status bar throws
        // IllegalArgumentException and the base attach never runs.
        statusBar = ensureHasStatusBar(siteHost);
        super.onAttached(siteHost);
    }

    @Override
    public Component getComponent() {
        ensureAttached();
        return statusBar;
    }

    protected WorkspaceStatusBar getStatusBar() {
        ensureAttached();
        return statusBar;
    }

    private WorkspaceStatusBar ensureHasStatusBar(SiteHost siteHost) {
        if (!(siteHost instanceof StatusBarSite)) {
            throw new IllegalArgumentException("This site item cannot be placed on site's host without status-bar");
        }
        return ((StatusBarSite) siteHost).getStatusBar();
    }

    private void ensureAttached() {
        Preconditions.checkState(isAttached(), "Site item must be attached to container");
    }
}
