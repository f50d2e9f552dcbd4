/*
 * Site item whose component is the toolbar of its host. onAttached takes that toolbar from a
 * HasToolBar host, and both getters throw IllegalStateException until the item is attached.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.Component;

import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceToolBar;

/**
 * Элемент сайта с тулбаром
 */
public abstract class ToolBarSiteItem extends SiteItem implements IsComponent {
    /**
     * Set only in onAttached and null until then.
     */
    private WorkspaceToolBar toolBar;

    public ToolBarSiteItem(String id, String title) {
        super(id, title);
    }

    @Override
    public void onAttached(SiteHost siteHost) {
        // The host is checked before super.onAttached, so an unsuitable host is rejected before
        // any base attach work.
        toolBar = ensureHasToolBar(siteHost);
        super.onAttached(siteHost);
    }

    @Override
    public Component getComponent() {
        ensureAttached();
        return toolBar;
    }

    protected WorkspaceToolBar getToolBar() {
        ensureAttached();
        return toolBar;
    }

    private WorkspaceToolBar ensureHasToolBar(SiteHost siteHost) {
        if (!(siteHost instanceof HasToolBar)) {
            throw new IllegalArgumentException("This site item cannot be placed on site's host without toolbar");
        }
        return ((HasToolBar) siteHost).getToolBar();
    }

    private void ensureAttached() {
        Preconditions.checkState(isAttached(), "Site item must be attached to container");
    }
}
