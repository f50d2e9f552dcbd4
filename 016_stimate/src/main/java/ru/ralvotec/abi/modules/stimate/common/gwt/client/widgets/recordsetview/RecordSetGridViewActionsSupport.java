/*
 * Binds a grid's standard commands (create, save, delete, reject changes, copy, paste) to a
 * RecordSetControl and keeps the support bound to the current grid view. On each actions update it
 * also passes the copy and paste enabled state on to the control.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetControlViewChangedEvent;

public class RecordSetGridViewActionsSupport extends GridViewActionsSupport {

	private final RecordSetControl recordSetControl;

	public RecordSetGridViewActionsSupport(final RecordSetControl recordSetControl) {
		super(recordSetControl.getContext());

		this.recordSetControl = recordSetControl;

		createCommand(recordSetControl::createRecord);
		saveCommand(recordSetControl::saveRecord);
		deleteCommand(recordSetControl::deleteRecords);
		rejectChangesCommand(recordSetControl::rejectChanges);

		// The paste command ignores the action context and just calls pasteRecords on the control.
		pasteCommand(ctx -> recordSetControl.pasteRecords());
		copyCommand(ctx -> recordSetControl.copyToClipboard(ctx));

		recordSetControl.addRecordSetControlViewChangedEventHandler((final RecordSetControlViewChangedEvent e) -> {
			final RecordSetView2 view = e.getNewView();
			// Only grid views are adopted, and only when they differ from the current one; setup
			// then runs again for the new view.
			if (view instanceof GridRecordSetView2 && !view.equals(getView())) {
				setView((GridRecordSetView2) view);
				setup();
			}
		});
	}

	/**
	 * Optional: the create-child command is registered only when the owner calls this.
	 */
	public void addCreateChildRecordAction() {
		createChildCommand(recordSetControl::createChildRecord);
	}

	@Override
	protected void updateActions(final ActionsList actions) {
		super.updateActions(actions);

		final Action actionCopy = actions.get("copyToClipboard");
		// A missing copy or paste action counts as disabled.
		recordSetControl.setCopyRecordsEnabled(actionCopy != null ? actionCopy.isEnabled() : false);
		
		final Action actionPaste = actions.get("pasteFromClipboard");
		recordSetControl.setPasteRecordsEnabled(actionPaste != null ? actionPaste.isEnabled() : false);
	}
}
