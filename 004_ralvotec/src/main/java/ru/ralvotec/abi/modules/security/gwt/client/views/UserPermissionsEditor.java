/*
 * Contract for a widget that edits a user's permissions and supplies a header title.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;

public interface UserPermissionsEditor extends IsValueEditor<WorkspaceUserDetails>, IsWidget
{
	String getHeader();
	
}
