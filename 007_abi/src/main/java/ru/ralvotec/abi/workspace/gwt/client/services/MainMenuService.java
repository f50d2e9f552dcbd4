/*
 * Contract whose merge returns a change record that revertChanges later takes to undo that merge.
 */
package ru.ralvotec.abi.workspace.gwt.client.services;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;

public interface MainMenuService {
    NavigationModelMergeInfo  merge(NavigationModel model);
    void revertChanges(NavigationModelMergeInfo changes);
}
