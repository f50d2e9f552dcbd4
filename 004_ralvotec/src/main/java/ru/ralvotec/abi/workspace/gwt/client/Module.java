/*
 * Contract for a pluggable workspace module. It is a GWT EntryPoint and Orderable, receives the
 * workspace through load, fills string-keyed contributions for site items, navigation, main menu
 * and main toolbar, and has an initialize step.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.util.Orderable;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public interface Module extends EntryPoint, Orderable {

    /**
     * Get the module id.
     *
     * @return String the id
     */
    String getId();

    void load(Workspace workspace);

    void contributeSiteItems(MappedContribution<String, SiteItem> contribution);

    void contributeNavigation(MappedContribution<String, NavigationItem> contribution);

    void contributeMainMenu(MappedContribution<String, NavigationItem> contribution);

    void contributeMainToolbar(MappedContribution<String, NavigationItem> contribution);

    /**
     * Asynchronous load; the module signals completion through the callback. BaseModule calls
     * load(workspace) and then doLoad(callback).
     */
    void load(Workspace workspace, AsyncCallback<Void> callback);

    void initialize();
}
