/*
 * Widget contract for editing WorkspaceUserDetails. It supplies a header and reports validity
 * through a callback instead of a return value.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.function.Consumer;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;

public interface UserDetailsEditor extends IsValueEditor<WorkspaceUserDetails>, IsWidget {
	
	String getHeader();
	
	void validate( Consumer<Boolean> valid );
	
}
