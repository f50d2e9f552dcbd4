/*
 * Wraps CurrentPostView, a person's job history list, in a selection dialog whose result is the
 * history item selected in that view. The OK button is enabled only while the view reports a
 * non-empty selection. A grid double-click confirms the choice, but only if something is selected.
 * Both listeners are kept in one registration group and removed together when the dialog hides.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;

import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.JobHistoryItem;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.CurrentPostView;
import ru.ralvotec.common.shared.util.Lists;

public class CurrentPostViewSelectionDialog extends AbiSelectDialog<JobHistoryItem> {
	final private CurrentPostView	currentPostView;

	/**
	 * Collects the view's handler registrations so that onHide can detach them in one call.
	 */
	private GroupingHandlerRegistration	ghr=new GroupingHandlerRegistration();
	
	public CurrentPostViewSelectionDialog(Record person,
			Function<Record, String> personIdProvider, Function<Record, String> personNameProvider,
			boolean showParams, boolean selectionEnabled) {
		super(selectionEnabled);
		setHeadingText("История");
		this.setSize("600px", "300px");
    	currentPostView = new CurrentPostView(person, personIdProvider, personNameProvider, showParams);
    	ghr.add(currentPostView.addDoubleClickOnGridEventHandler(event -> {
			if (getSelection() != null)
				forceSelection();
		}));
		ghr.add(currentPostView.addSelectionChangeHandler(e -> setEnabledOkButton(!Lists.isNullOrEmpty(e.getSelection()))));
    	
    	this.setWidget(currentPostView);
		// OK starts disabled, because no row is selected when the dialog opens.
		setEnabledOkButton(false);
	}

	@Override
	protected JobHistoryItem getSelection() {
		return currentPostView.getSelectedItem();
	}
	@Override
	protected void onHide() {
		super.onHide();
		// The group is nulled after removal, so a later hide skips the removal instead of
		// repeating it.
		if (ghr != null) {
			ghr.removeHandler();
			ghr = null;
		}
	}

}
