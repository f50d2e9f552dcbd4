/*
 * Wraps a navigation tree that is filled from the workspace's "root" navigation node when the
 * workspace is initialized. Picking a node navigates to its token, and application navigation
 * events move the tree's selection to match, so the tree and the current view stay in sync.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.sites;

import com.allen_sauer.gwt.log.client.Log;
import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.common.gwt.client.util.ClassUtils;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.NavigationTree;
import ru.ralvotec.abi.workspace.gwt.client.events.WorkspaceInitializedEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateDefaultEvent;
import ru.ralvotec.abi.workspace.gwt.client.navigation.events.NavigateToViewEvent;

public class NavigationSiteView extends Composite {

    private NavigationTree tree;

    public NavigationSiteView() {
        tree = new NavigationTree();
        initUi();
        subscripe();
    }

    private void initUi() {

        // Nodes with no token can be selected but do not navigate.
        tree.addSelectionHandler(event -> {
            if (event.getSelectedItem() != null) {
                if (event.getSelectedItem().getToken() != null) {
                    Navigation.goToToken(event.getSelectedItem().getToken());
                }
            }
        });

        initWidget(tree);
    }

    /**
     * Default navigation has no matching node, so the tree gets focus and its selection is
     * cleared.
     */
    private void onNavigateDefaultEvent(NavigateDefaultEvent event) {
        tree.focus();
        tree.select(null);
    }

    /**
     * Selects the node for the view being shown, which keeps the tree in sync when navigation
     * starts elsewhere.
     */
    private void onNavigateToViewEvent(NavigateToViewEvent event) {
        if (tree == null) return;
        tree.select(event.getNavigationItem());
    }

    private void onWorkspaceInitialized(WorkspaceInitializedEvent event) {
        Log.debug(ClassUtils.getSimpleName(this), "Fill navigation tree");
        tree.setRoot(event.getWorkspace().getNavigation().findById("root"));
    }

    private void subscripe() {
        Application.addHandler(WorkspaceInitializedEvent.TYPE, (WorkspaceInitializedEvent.Handler) this::onWorkspaceInitialized);
        Application.addHandler(NavigateDefaultEvent.TYPE, (NavigateDefaultEvent.Handler) this::onNavigateDefaultEvent);
        Application.addHandler(NavigateToViewEvent.TYPE, (NavigateToViewEvent.Handler) this::onNavigateToViewEvent);
    }
}
