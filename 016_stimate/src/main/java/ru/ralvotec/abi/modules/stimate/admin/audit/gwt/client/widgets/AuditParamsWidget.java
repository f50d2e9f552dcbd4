/*
 * Renders audit options as two checkbox lists stacked at half height each: the events to record
 * and the workstations from which launch is to be forbidden. Both lists are pre-checked from the
 * items' flags. getParams turns the current checks into request parameters: one event bit mask
 * plus one entry per checked workstation. asWidget must run before getParams, because the list
 * views are created only there.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.widgets;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.CheckBoxListView;
import ru.ralvotec.abi.gateway.admin.model.AuditOptionItem;
import ru.ralvotec.abi.gateway.admin.model.AuditOptions;

public class AuditParamsWidget implements IsWidget {

	private AuditOptions auditOptions;
	private CheckBoxListView<AuditOptionItem> eventsListView;
	private CheckBoxListView<AuditOptionItem> usersListView;

	public AuditParamsWidget(AuditOptions auditOptions) {
		this.auditOptions = auditOptions;
	}

	@Override
	public Widget asWidget() {
		final VerticalLayoutContainer theWidget = new VerticalLayoutContainer();

		VerticalLayoutContainer eventV = new VerticalLayoutContainer();
		VerticalLayoutContainer userV = new VerticalLayoutContainer();
		eventsListView = createCheckBoxListView(auditOptions.getEvents());
		usersListView = createCheckBoxListView(auditOptions.getComps());
		// Inside each section the list fills the space under its label with a 2px top margin; the
		// outer layout below gives each section half the height.
		VerticalLayoutContainer.VerticalLayoutData vd = new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0, new Margins(2, 0, 0, 0));
		eventV.add(new Label(I18n.MESSAGES.fixedEvents()));
		eventV.add(eventsListView, vd);
		userV.add(new Label(I18n.MESSAGES.workStations()));
		userV.add(usersListView, vd);

		vd = new VerticalLayoutContainer.VerticalLayoutData(1.0, 0.5, new Margins(2));
		theWidget.add(eventV, vd);
		theWidget.add(userV, vd);

		return theWidget;
	}

	public Map<String, String> getParams() {
		Map<String, String> result = new HashMap<String, String>();
		// The mask goes as a decimal string under the key event; unchecked workstations are left
		// out entirely rather than sent with 0.
		result.put("event", String.valueOf(getEventsValue()));
		List<AuditOptionItem> seletedItems = usersListView.getChecked();
		for (AuditOptionItem ui : seletedItems) {
			result.put(ui.getText(), "1");
		}
		return result;
	}

	private CheckBoxListView<AuditOptionItem> createCheckBoxListView(AuditOptionItem[] items) {
		// Item text is both the store key and the label, so texts within one list are expected to
		// be unique.
		final ListStore<AuditOptionItem> listStore = new ListStore<AuditOptionItem>(
				new ModelKeyProvider<AuditOptionItem>() {
					@Override
					public String getKey(AuditOptionItem item) {
						return item.getText();
					}
				});
		List<AuditOptionItem> checked = new ArrayList<AuditOptionItem>();
		for (AuditOptionItem option : items) {
			listStore.add(option);
			if (option.getChecked()) {
				checked.add(option);
			}
		}
		CheckBoxListView<AuditOptionItem> theListView = new CheckBoxListView<AuditOptionItem>(listStore,
				new LabelProvider<AuditOptionItem>() {
					@Override
					public String getLabel(AuditOptionItem item) {
						return item.getText();
					}
				});
		// Initial checks come from each item's getChecked flag and are applied after the view is
		// built.
		theListView.setChecked(checked);
		return theListView;
	}

	// bit mask of checked events: bit i is set when the i-th event is checked
	private int getEventsValue() {
		// Example: with three events where the first and third are checked, v = 1 + 4 = 5. The bit
		// index is the position in the view's store, and += narrows the double back to int, so
		// only the first 31 positions map exactly.
		int v = 0;
		List<CheckBoxListView.Wrapper<AuditOptionItem>> evList = eventsListView.getStore().getAll();
		for (int i = 0; i < evList.size(); i++) {
			if (evList.get(i).getChecked()) {
				v += Math.pow(2.0, i);
			}
		}
		return v;
	}

	public interface I18n extends Messages {
		@DefaultMessage("Фиксируемые события:")
		String fixedEvents();

		@DefaultMessage("Запретить запуск с рабочих станций:")
		String workStations();

		I18n MESSAGES = GWT.create(I18n.class);
	}

}
