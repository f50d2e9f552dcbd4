/*
 * Declares two extension points for the user bar: a String-to-String transformer for the user name
 * and a consumer that receives the user-bar Menu. Other modules attach extensions through the
 * typed register methods, which return this group so calls can be chained.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.extensions;

import com.sencha.gxt.widget.core.client.menu.Menu;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.TransformExtension;
import ru.ralvotec.abi.workspace.extensions.TransformExtensionPoint;

public class WorkspaceDefaultsExtensionPoints extends BaseExtensionPointsGroup<WorkspaceDefaultsExtensionPoints> {

    /**
     * These keys are package-private because WorkspaceDefaultsExtensions looks up the same points
     * by these exact strings.
     */
    final static String USER_NAME_TRANSFORMER = "workspace.userbar.USER_NAME_TRANSFORMER";
    final static String USER_MENU_EXTENDER = "workspace.userbar.USER_MENU_EXTENDER";

    @Override
    protected void registerExtensionPoints() {
        registerExtensionPoint(new TransformExtensionPoint<String, String>(USER_NAME_TRANSFORMER));
        registerExtensionPoint(new ConsumerExtensionPoint<Menu>(USER_MENU_EXTENDER));
    }

    /**
     * registerExtension returns this group typed as WorkspaceDefaultsExtensionPoints, which is why
     * the result can be returned directly for chaining.
     */
    public WorkspaceDefaultsExtensionPoints registerUserNameTransformer(final TransformExtension<String, String> listener) {
        return registerExtension(USER_NAME_TRANSFORMER, listener);
    }

    public WorkspaceDefaultsExtensionPoints registerUserMenuExtender(final ConsumerExtension<Menu> listener) {
        return registerExtension(USER_MENU_EXTENDER, listener);
    }


}
