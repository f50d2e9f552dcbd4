/*
 * Shows a form that only edits a group's name and saves it through StimateSecurityRest, then fires
 * AfterSaveEvent with a GroupSummary tagged "stimate". Unlike the editor, selected starts as an
 * empty record, so save can run without setValue and sends a record carrying just the typed name.
 * setValue swaps in a record with the group's id and name.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.form.TextField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.model.GroupEntity;
import ru.ralvotec.abi.modules.security.model.GroupSummary;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.common.gwt.client.events.AfterSaveEvent;
import ru.ralvotec.common.gwt.client.events.BeforeSaveEvent;

public class StimateUsersGroupForm extends CompositeLayout implements GroupDetailsForm
{
	private TextField name;

	/**
	 * Non-null from the start, so save never meets a null record even before setValue.
	 */
	private RecordValue selected = new RecordValue();

	public StimateUsersGroupForm()
	{
		initWidget(
				UI.form()
						.field("Наименование", name = new TextField())
						.saveButton(this::save)
						.build());
	}

	@Override
	public String getDescription()
	{
		return "Смета";
	}

	private void save()
	{
		selected.setText(name.getValue());
		StimateSecurityRest.$.saveGroup(selected)
				.success((g) -> AfterSaveEvent.fire(this, toGroupSummary(g)));
	}

	@Override
	public void onGroupSelected(GroupEntity role)
	{
	}

	@Override
	public void setValue(GroupSummary group)
	{
		// The record is replaced rather than updated, so later saves carry this group's id.
		this.selected = new RecordValue(group.getId(), group.getName());
		name.setValue(group.getName());
	}

	@Override
	public HandlerRegistration addBeforeSaveHandler(BeforeSaveEvent.BeforeSaveEventHandler<GroupSummary> handler)
	{
		// Handlers are registered on this widget under the event's TYPE.
		return addHandler(handler, BeforeSaveEvent.TYPE);
	}

	@Override
	public HandlerRegistration addAfterSaveHandler(AfterSaveEvent.AfterSaveEventHandler<GroupSummary> handler)
	{
		// The AfterSaveEvent fired from save uses this widget as its source, so handlers added
		// here are the ones to hear about saved groups.
		return addHandler(handler, AfterSaveEvent.TYPE);
	}

	private GroupSummary toGroupSummary(RecordValue g)
	{
		return new GroupSummary(g.getId(), g.getText(), "stimate");
	}

}
