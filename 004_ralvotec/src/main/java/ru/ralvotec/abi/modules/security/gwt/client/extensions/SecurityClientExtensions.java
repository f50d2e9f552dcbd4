/*
 * Read side of the security client extensions. Each getter fetches contributions through the
 * inherited apply, using a key from SecurityClientExtensionPoints and passing the user or group as
 * context where the point takes one. Two helpers narrow the supplied SecurityClientExtension list
 * by type.
 */
package ru.ralvotec.abi.modules.security.gwt.client.extensions;

import com.google.common.collect.FluentIterable;

import java.util.List;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserPermissionsEditor;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;

public class SecurityClientExtensions extends BaseExtensionsGroup<SecurityClientExtensions> {
	
	public List<UserDetailsEditor> getUserDetailsEditors(WorkspaceUserDetails user) {
		return apply(SecurityClientExtensionPoints.USERS_DETAILS_EDITORS, user);
	}

    public List<SecurityClientExtension> getSecurityExtensions() {
    	return apply(SecurityClientExtensionPoints.SECURITY_EXTENSIONS);
    }
    
    public List<SecurityClientExtension> getSecurityProviders(UserInfo user) {
        // Keeps only the extensions whose getType the user has, in the order getSecurityExtensions
        // returns them. The result is an immutable Guava list, which is empty when none match.
        return FluentIterable.from(getSecurityExtensions()).filter(p->user.hasType(p.getType())).toList();
    }
    
    public SecurityClientExtension getSecurityProvider(String source) {
    	 // Returns the first extension whose type equals source. If none matches, Optional.get
    	 // throws IllegalStateException, so callers must pass a registered type.
    	 return FluentIterable.from(getSecurityExtensions()).firstMatch(p->p.getType().equals(source)).get();
    }
    
    public List<UserPermissionsEditor> getPermissionsEditors(WorkspaceUserDetails user) {
        return apply(SecurityClientExtensionPoints.USER_PERMISSIONS_EDITORS,user);
    }
    
    public List<GroupDetailsEditor> getGroupDetailsEditors(GroupSummary group) {
        return apply(SecurityClientExtensionPoints.GROUP_DETAILS_EDITORS,group);
    }
}
