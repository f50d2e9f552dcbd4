/*
 * A DetailView that only shows a fixed text label: loading, clearing, masking and edit toggling
 * are all no-ops, and it always reports itself as not editable, so it can fill a place where a
 * detail view is required but nothing is to be shown or edited.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;

/** Детальное представление, которое только отображает текстовую надпись */
public class LabelDetailView implements DetailView {
	
	private final Label label;
	
	public LabelDetailView(String text) {
		this.label = new Label(text);
	}

	@Override
	public Widget asWidget() {
		return label;
	}
	@Override
	public void setEditable(boolean editable) {
	}
	@Override
	public boolean isEditable() {
		return false;
	}
	@Override
	public void loadData(Record masterModel) {
	}
	@Override
	public void clearData() {
	}
	@Override
	public void applyMask(String message) {
	}
	@Override
	public void removeMask() {
	}
	@Override
	public void forceRemoveMask() {
	}		

}
