/*
 * Declares the four named extension points of the security client and gives one typed registration
 * method for each. registerExtensionPoints binds each key constant to a point. Three are collector
 * points whose contributions are built per context object (WorkspaceUserDetails or GroupSummary).
 * One is a supplier point for SecurityClientExtension, which takes no context. Each register
 * method adds an extension under the matching key and returns the group type, so calls can be
 * chained. SecurityClientExtensions reads contributions back through the same constants.
 */
package ru.ralvotec.abi.modules.security.gwt.client.extensions;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserPermissionsEditor;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.CollectorExtensionPoint;
import ru.ralvotec.abi.workspace.extensions.ProviderExtension;
import ru.ralvotec.abi.workspace.extensions.SupplierExtension;
import ru.ralvotec.abi.workspace.extensions.SupplierExtensionPoint;

public class SecurityClientExtensionPoints extends BaseExtensionPointsGroup<SecurityClientExtensionPoints> {

	/**
	 * These strings are the keys shared by registration here and lookup in
	 * SecurityClientExtensions, so both sides go through the same constant.
	 */
	public static final String USERS_DETAILS_EDITORS = "workspace.USERS_DETAILS_EDITORS";
	public static final String SECURITY_EXTENSIONS = "workspace.SECURITY_EXTENSIONS";
	public static final String USER_PERMISSIONS_EDITORS = "workspace.USER_PERMISSIONS_EDITORS";
	public static final String GROUP_DETAILS_EDITORS = "workspace.GROUP_DETAILS_EDITORS";

	@Override
	protected void registerExtensionPoints() {
		// The second type argument is the context each provider receives, so user editors are
		// built per WorkspaceUserDetails and group editors per GroupSummary.
		registerExtensionPoint(new CollectorExtensionPoint<UserDetailsEditor,WorkspaceUserDetails>(USERS_DETAILS_EDITORS));
		// The supplier point takes no context argument, which is why getSecurityExtensions calls
		// apply with the key alone.
		registerExtensionPoint(new SupplierExtensionPoint<SecurityClientExtension>(SECURITY_EXTENSIONS));
		registerExtensionPoint(new CollectorExtensionPoint<UserPermissionsEditor, WorkspaceUserDetails>(USER_PERMISSIONS_EDITORS));
		registerExtensionPoint(new CollectorExtensionPoint<GroupDetailsEditor,GroupSummary>(GROUP_DETAILS_EDITORS));
	}

	/**
	 * The provider is given the WorkspaceUserDetails being edited and yields a UserDetailsEditor
	 * for it.
	 */
	public SecurityClientExtensionPoints registerUserDetailsEditorProvider(ProviderExtension<UserDetailsEditor, WorkspaceUserDetails> provider) {
		return registerExtension(USERS_DETAILS_EDITORS, provider);
	}

    public SecurityClientExtensionPoints registerUserpermissionsEditorProvider(ProviderExtension<UserPermissionsEditor, WorkspaceUserDetails> provider) {
        return registerExtension(USER_PERMISSIONS_EDITORS, provider);
    }
    
    public SecurityClientExtensionPoints registerSecurityExtension(SupplierExtension<SecurityClientExtension> ext) {
        return registerExtension(SECURITY_EXTENSIONS, ext);
    }

	/**
	 * The provider receives the GroupSummary of the group being edited.
	 */
	public SecurityClientExtensionPoints registerGroupDetailsEditorProvider(ProviderExtension<GroupDetailsEditor, GroupSummary> provider) {
		return registerExtension(GROUP_DETAILS_EDITORS, provider);
	}
}
