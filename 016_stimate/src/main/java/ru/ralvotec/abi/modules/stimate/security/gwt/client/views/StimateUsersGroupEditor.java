/*
 * Builds the screen for editing an existing group: a top form with the name field and save and
 * delete buttons, and below it a permissions editor for the same group. setValue must run before
 * save or delete, because both read selected, which stays null until then. save sends the edited
 * record through StimateSecurityRest and fires AfterSaveEvent. delete asks the workspace for
 * confirmation first, then deletes by integer id and fires AfterDeleteEvent. Both events carry a
 * GroupSummary tagged "stimate".
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.views.BaseGroupDetailsEditor;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.events.AfterDeleteEvent;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.shared.util.SafeUtils;

public class StimateUsersGroupEditor extends BaseGroupDetailsEditor
{
	private TextField name;

	private RecordValue selected;

	private StimateUserPermissionsEditor stimateUserPermissionsEditor;

	public StimateUsersGroupEditor()
	{
		initWidget(
				UI.containers().dock()
						.top("Параметры", UI.form()
								.field("Наименование", name = new TextField())
								.saveButton(this::save)
								.button("Удалить", this::delete)
								.build(),
								150)
						.center("Разрешения", stimateUserPermissionsEditor = new StimateUserPermissionsEditor()).build());
	}

	@Override
	public String getDescription()
	{
		return "Смета";
	}
	@Override
	public void setValue(GroupSummary group)
	{
		// A new record is built on each call, so save later sends this group's id along with
		// whatever name the field holds then.
		selected = new RecordValue(group.getId(), group.getName());
		name.setValue(group.getName());
		// The permissions editor gets a fresh details object whose only attribute set here is
		// "stimate.id", holding the group id.
		final WorkspaceUserDetails userDetails = new WorkspaceUserDetails();
		userDetails.setAttribute("stimate.id", group.getId());
		stimateUserPermissionsEditor.edit(userDetails);
	}

	public void removeGroup() {
		// This throws IllegalStateException when no group was ever set. When a group is set,
		// delete still shows the confirmation dialog before anything is removed.
		Preconditions.checkState(selected != null, "Group canbot be null");

		delete();
	}

	private void save()
	{
		// The typed name replaces the record's text just before sending, while the id from
		// setValue is kept.
		selected.setText(name.getValue());
		StimateSecurityRest.$.saveGroup(selected)
				.success((g) -> AfterSaveEvent.fire(this, toGroupSummary(g)));
	}

	private void delete()
	{
		Application.getWorkspace().confirm("Удаление",
				"Вы действительно хотите удалить выбранную группу?",
				() -> StimateSecurityRest.$
						.deleteGroup(SafeUtils.toInteger(selected.getId()))
						.success((r) -> AfterDeleteEvent.fire(this, toGroupSummary(selected))));
	}

	private GroupSummary toGroupSummary(RecordValue g)
	{
		return new GroupSummary(g.getId(), g.getText(), "stimate");
	}

}
