/*
 * Defines a client-side security provider. Each implementation has a type key and supplies the
 * user and group editors, a group form, an icon and a confirmation view for that type. It also
 * formats user names, can add fields to the account-creation form, and states whether unlinking is
 * supported.
 */
package ru.ralvotec.abi.modules.security.gwt.client.extensions;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;

public interface SecurityClientExtension {
	String getName();
	/**
	 * Key that SecurityClientExtensions matches on: getSecurityProvider compares it to a source
	 * string with equals, and getSecurityProviders passes it to UserInfo.hasType.
	 */
	String getType();
	UserDetailsEditor getUserDetailsEditor();
	GroupDetailsEditor getGroupDetailsEditor();
	GroupDetailsForm getGroupDetailsForm();
	ImageResource getIcon();
	String formatUserName(UserInfo user);
	UserAccountConfirmationView getUserAccountConfirmationView();
	void extendAccountCreateView(FormBuilder<?> form);
	boolean supportsUnlink();
}
