/*
 * Abstract select dialog over a RecordValue, used to pick a value for a cell. Subclasses write the
 * chosen value back through setContexValue. By default abort never cancels, needRefresh reports
 * false, and the async getSelection hands the current selection straight to the callback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialogAsync;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public abstract class CustomStimateFieldDialog extends AbiSelectDialogAsync<RecordValue> {
	public CustomStimateFieldDialog() {
	}

	public CustomStimateFieldDialog(boolean selectionEnabled) {
		super(selectionEnabled);
	}

	/**
	 * Return true to cancel dialog
	 */
	public boolean abort(Cell.Context context, RecordValue oldValue) {
		return false;
	}

	public abstract void setContexValue(Cell.Context context, RecordValue newValue);

	/**
	 * Completes at once with the synchronous selection; subclasses that must fetch the value can
	 * override this.
	 */
	protected void getSelection(final AsyncCallback<RecordValue> callback) {
		callback.onSuccess(getSelection());
	}

	public boolean needRefresh() {
		return false;
	}
}
