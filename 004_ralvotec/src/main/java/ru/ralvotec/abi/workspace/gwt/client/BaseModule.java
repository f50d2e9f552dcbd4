/*
 * Default Module base class: it stores the workspace passed to load, and its contribution and
 * initialize hooks do nothing. Subclasses must supply getId and can override doLoad for
 * asynchronous loading work.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public abstract class BaseModule implements Module {

    /**
     * Null until load is called.
     */
    private Workspace workspace;

    private int order;

    protected Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Completes at once. Overrides that do asynchronous work call the callback when that work
     * finishes.
     */
    protected void doLoad(final AsyncCallback<Void> callback) {
        callback.onSuccess(null);
    }

    @Override
    public void onModuleLoad() {
    }

    @Override
    public void load(final Workspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public void load(final Workspace workspace, final AsyncCallback<Void> callback) {
        // The workspace is stored first so getWorkspace is available inside doLoad.
        load(workspace);
        doLoad(callback);
    }

    @Override
    public abstract String getId();

    @Override
    public void contributeSiteItems(final MappedContribution<String, SiteItem> contribution) {
        // ignore
    }

    @Override
    public void contributeMainMenu(final MappedContribution<String, NavigationItem> contribution) {
        // ignore
    }

    @Override
    public void contributeMainToolbar(final MappedContribution<String, NavigationItem> contribution) {
        // ignore
    }

    @Override
    public void contributeNavigation(final MappedContribution<String, NavigationItem> contribution) {
        // ignore by default
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void initialize() {
        // ignore by default
    }

    @Override
    public String toString() {
        // Renders as the id in brackets, e.g. "[reports]".
        return "[" + getId() + "]";
    }

}
