/*
 * Invokes the user-bar extension points by the keys that WorkspaceDefaultsExtensionPoints
 * declares.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.extensions;

import com.sencha.gxt.widget.core.client.menu.Menu;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

public class WorkspaceDefaultsExtensions extends BaseExtensionsGroup<WorkspaceDefaultsExtensions> {

    public String transformUserName(String username) {
        // apply returns an untyped result, so it is cast to the transformer's declared String
        // output.
        return (String) apply(WorkspaceDefaultsExtensionPoints.USER_NAME_TRANSFORMER, username);
    }

    public void extendUserBarMenu(Menu menu) {
        apply(WorkspaceDefaultsExtensionPoints.USER_MENU_EXTENDER, menu);
    }
}
