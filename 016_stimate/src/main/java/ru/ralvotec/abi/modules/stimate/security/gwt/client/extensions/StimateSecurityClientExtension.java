/*
 * Plugs the "stimate" module into the shared security UI. The base class receives a display label
 * and an identifier, and each override returns this module's own editor, form, icon or
 * confirmation view. It also formats user names from a module-specific attribute. The
 * account-creation form gains a required connection-file field whose choices come from the
 * module's REST service.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.AbstractSecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUserAccountConfirmationView;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUserDetailsEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUsersGroupEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUsersGroupForm;

public class StimateSecurityClientExtension extends AbstractSecurityClientExtension {
	public StimateSecurityClientExtension() {
		// The second argument, "stimate", matches the prefix used by the attribute and field ids
		// later in this class.
		super("Смета", "stimate");
	}

	@Override
	public UserDetailsEditor getUserDetailsEditor() {
		return new StimateUserDetailsEditor();
	}

	@Override
	public GroupDetailsEditor getGroupDetailsEditor() {
		return new StimateUsersGroupEditor();
	}

	@Override
	public GroupDetailsForm getGroupDetailsForm() {
		return new StimateUsersGroupForm();
	}

	@Override
	public ImageResource getIcon() {
		return StimateCommonResources.INSTANCE.stimate();
	}

	@Override
	public String formatUserName(UserInfo value) {
		// The display name is read from the user's "stimate.russName" attribute, not from the
		// login name.
		return value.getAttribute("stimate.russName");
	}

	@Override
	public void extendAccountCreateView(FormBuilder<?> formBuilder) {
		// The combo box loads its options from StimateSecurityRest.getConfigurations(). The chosen
		// value is stored under the id "stimate.configName", the same name the REST methods use
		// for their configName parameters.
		formBuilder.
				field("Файл подключения", UI.comboBox(String.class).rest(StimateSecurityRest.$::getConfigurations).build()).
				required().
				id("stimate.configName");
	}

	@Override
	public UserAccountConfirmationView getUserAccountConfirmationView() {
		return new StimateUserAccountConfirmationView();
	}
}
