/*
 * Selection dialog that wraps a KladrView built from the level, class code and list level. Its
 * selection result is the Code value of the view's selected record.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialogAsync;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.KladrView;

public class KladrViewDialog extends AbiSelectDialogAsync<RecordValue> {
	private KladrView view;
	/**
	 * Kept as an int for getLevel; the view receives it as a string.
	 */
	private int level;
	public KladrViewDialog(String title, int level, String classCode, int listLevel) {
		this.level = level;
		setWidth(600);
		setHeight(600);
		setHeadingText(title);
		view = new KladrView(String.valueOf(level), classCode, listLevel);
		add(view);
	}

	@Override
	protected void getSelection(AsyncCallback<RecordValue> callback) {
		Record record = view.getSelection();
		// Only the Code column is returned here; getSelectedRecord gives callers the whole record.
		callback.onSuccess(record.get("Code"));
	}
	
	public Record getSelectedRecord() {
		return view.getSelection();
	}

	public int getLevel() {
		return level;
	}
}
