/*
 * Shows a ListView in which each row renders a checkbox input followed by the escaped label, and
 * the row's model is also its value. Selection is multi-select through
 * CheckBoxListViewSelectionModel. Each selection change is copied into the row's checkbox, which
 * is found by its style class, so the checkboxes follow the selection model.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;

// note: - model and view data are the same object
public class SimpleCheckBoxListView<T> extends ListView<T, T> {

	/**
	 * Written into each rendered checkbox and later used to find it again.
	 */
	public static final String CHECK_BOX_STYLE_NAME = "CheckBoxListView-checkbox";

	private LabelProvider<T> labelProvider;

	private class CheckBoxListViewCell extends AbstractCell<T> {

		private CheckBoxListViewCell() {
			super();
		}

		@Override
		public void render(Context context, T value, SafeHtmlBuilder sb) {
			sb.appendHtmlConstant("<input class='" + CHECK_BOX_STYLE_NAME + "' type='checkbox' />");
			sb.appendEscaped(labelProvider.getLabel(value));
		}
	}

	public SimpleCheckBoxListView(ListStore<T> store, LabelProvider<T> labelProvider) {
		super(store, new IdentityValueProvider<T>());
		this.labelProvider = labelProvider;
		setSelectionModel(new CheckBoxListViewSelectionModel<T>());
		getSelectionModel().setSelectionMode(Style.SelectionMode.MULTI);
		setCell(new CheckBoxListViewCell());


	}

	@Override
	protected void onSelectChange(T model, boolean select) {
		super.onSelectChange(model, select);
		int index = getStore().indexOf(model);
		if (index == -1) {
			return;
		}

		XElement element = getElement(index);
		if (element == null) {
			return;
		}

		XElement cbElement = element.selectNode("." + CHECK_BOX_STYLE_NAME);
		if (cbElement != null) {
			InputElement inputElement = cbElement.cast();

			inputElement.setChecked(select);
		}
	}

	/* mouse down is swallowed; selection is left to the selection model */
	@Override
	protected void onMouseDown(Event e) {
		e.preventDefault();
		e.stopPropagation();
	}

	@Override
	public void setSelectOnOver(boolean selectOnHover) {
		/* this must be false */
		super.setSelectOnOver(false);
	}
}
