/*
 * Site host that exposes a workspace toolbar for site items to use.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceToolBar;

public interface HasToolBar {

    WorkspaceToolBar getToolBar();

}
