/*
 * Contract for a record set view that is also a GWT widget: refresh and rebuild, selection, focus,
 * masking, editing state and handler registration.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface RecordSetView2 extends IsWidget {
	
	public interface RecordSetViewHandler {}

	void refresh();
	void rebuild();

	Record getSelectedItem();
	List<Record> getSelectedItems();

	/**
	 * Views without cell selection return null through this default.
	 */
	default RecordValue getSelectedCell() {
		return null;
	}

	void setNewRecord(final Record record);

	boolean isReady();

	void focus();

	void mask(String text);

	void startEditingAfterRefresh(ColumnMetadata field);

	void updateEditable();

	void addHandlers(RecordSetViewHandler handler);

	void removeHandlers(RecordSetViewHandler handlerManager);
	
	/**
	 * Default unmask removes the mask from this view's widget through Mask.
	 */
	default void unmask() {
		Mask.unmask(asWidget());
	}

	/**
	 * Clipboard copy checks this and does nothing while it returns true.
	 */
	boolean isEditing();

}
