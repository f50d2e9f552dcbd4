/*
 * A trigger field that runs a search through its FilterHandler whenever its value is validated or
 * its trigger is clicked. The filtering flag allows only one search at a time: onFilter sets it,
 * and the handler must call the supplied completion callback to clear it.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.widget.core.client.event.TriggerClickEvent;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;
import com.sencha.gxt.widget.core.client.form.TriggerField;

import java.util.function.Supplier;

public class SimpleFilterField extends TriggerField<String> {

	private boolean filtering = false;
	private final FilterHandler handler;
	private final Supplier<Void> completeCallback = new Supplier<Void>() {
		@Override
		public Void get() {
			filtering = false;
			return null;
		}
	};

	public SimpleFilterField(FilterHandler handler) {
		super(new TriggerFieldCell<String>(GWT.<StoreFilterField.StoreFilterFieldAppearance>create(StoreFilterField.StoreFilterFieldAppearance.class)));
		this.handler = handler;
		setValidateOnBlur(true);
		setFinishEditOnEnter(true);
		setEmptyText("введите строку для поиска");
		redraw();
		addTriggerClickHandler(event -> onTriggerClick(event));
	}

	protected void onFilter() {
		if (!filtering) {
			filtering = true;
			String text = getText();
			// Placeholder text counts as an empty search.
			if (text.equals(getEmptyText())) {
				text = "";
			}
			this.handler.handleFilter(text, completeCallback);
		}
	}

	protected void onFilterComplete() {
		filtering = false;
	}

	protected void onTriggerClick(TriggerClickEvent event) {
		// Clicking the trigger clears the field and searches with empty text.
		setValue(null);
		setText("");
		onFilter();
	}

	@Override
	protected boolean validateValue(String text) {
		boolean ret = super.validateValue(text);
		// Every validation, such as the one on blur, also starts a search unless one is still
		// running; the base validation result is returned unchanged.
		onFilter();
		return ret;
	}

	public static interface FilterHandler {
		void handleFilter(String text, Supplier<Void> complestCallback);
	}

}
