/*
 * Shows a department tree on the west and a list of appointment records in the centre, and reloads
 * the list through StaffRpc whenever the group selection or the "only current" checkbox changes.
 * createSelectableView hands the list's selection model to a ValidatingSelectableView so a
 * reference-book selection dialog can use this view. It can also preselect a group and a record.
 * The group context's active id and the checkbox value feed every load. selectAfterLoad carries a
 * record key across the asynchronous load until that record appears in the store.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Padding;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.Arrays;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordValueProperties;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.ValidatingSelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;

public class AppointmentView extends CompositeLayout implements SelectableView.IsSelectableView {
	/**
	 * Object type is passed to GroupsContext as a string; the numeric value is used as is.
	 */
	private final static String GROUP_OBJTYPE = String.valueOf(2790);
	protected ObjectGroupsPanel groupsPanel;
	private final ListStore<RecordValue> store;
	private final ListView<RecordValue, String> listView;
	private CheckBox onlyActual;
	protected AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();

	protected GroupsContext groupContext;
	/**
	 * Key of a record to select once a load brings it in; cleared only after it is found, so a
	 * later load can still select it.
	 */
	private String selectAfterLoad;

	public AppointmentView(String sectionId) {
		// groupContext must exist before initTree, because the groups panel is built around it.
		this.groupContext = new GroupsContext(sectionId, GROUP_OBJTYPE);
		initTree();

		store = new ListStore<RecordValue>(RecordValueProperties.INSTANCE.key());
		listView = new ListView<RecordValue, String>(store, RecordValueProperties.INSTANCE.value());

		// groupsPanel is created in initTree above, so the west widget is non-null here.
		container.setWestWidget(groupsPanel, createWestWidgetDorderLayoutData());

		container.setCenterWidget(listView);

		// createHeaderPanel creates onlyActual, which load() reads, so load can run only after
		// this point.
		container.setNorthWidget(createHeaderPanel(), createNorthWidgetDorderLayoutData());
		initWidget(container);
	}

	@Override
	public ValidatingSelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		// NodeID picks the group to open and ID the record to preselect inside it; with no NodeID,
		// groups load with nothing preselected.
		String selectedInGroup = dialogMetadata.asString("NodeID");
		if (selectedInGroup != null) {
			this.groupContext.setActiveId(selectedInGroup);
			this.selectAfterLoad = dialogMetadata.asString("ID");
			// Any group selection change that follows reaches load() through the handler
			// registered in initTree.
			this.groupsPanel.loadObjectGroups(null, groupContext.getActiveId());
		} else
			this.groupsPanel.loadObjectGroups(null, null);

		return new ValidatingSelectableView(listView.getSelectionModel()) {
			@Override
			public Widget asWidget() {
				return AppointmentView.this.asWidget();
			}

			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				return new RefBookSelectDialog.SelectionResult(AppointmentView.this.getSelection());
			}

			@Override
			public Size getSize() {
				// Fixed dialog size of 450 by 400 regardless of content.
				return new Size(450, 400);
			}
		};
	}

	public RecordValue getSelection() {
		return listView.getSelectionModel().getSelectedItem();
	}

	protected void load() {
		// Sends the active group id and "1" when only current appointments are wanted, otherwise
		// "0".
		StaffRpc.Async.getAppointments(groupContext.getActiveId(), onlyActual.getValue() ? "1" : "0", new ClientAsyncCallback<RecordValue[]>() {
			@Override
			protected void success(RecordValue[] result) {
				// The store is replaced wholesale on each load rather than merged.
				store.clear();
				store.addAll(Arrays.asList(result));
				if (selectAfterLoad != null) {
					RecordValue item = store.findModelWithKey(selectAfterLoad);
					if (item != null) {
						// The key is looked up with the same key provider the store was built
						// with; false keeps the select from adding to an existing selection.
						listView.getSelectionModel().select(item, false);
						selectAfterLoad = null;
					}
				}
			}
		});
	}

	private HBoxLayoutContainer createHeaderPanel() {
		onlyActual = new CheckBox();
		// The false argument sets the initial value without firing ValueChangeEvent, so
		// construction does not trigger a load.
		onlyActual.setValue(true, false);
		onlyActual.addValueChangeHandler(e -> load());
		FieldLabel onlyActualLabel = new FieldLabel(onlyActual, "Только действующие");
		onlyActualLabel.setLabelWidth(130);

		HBoxLayoutContainer headerPanel = new HBoxLayoutContainer();
		headerPanel.setPadding(new Padding(5));
		headerPanel.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.TOP);

		headerPanel.add(new Label("Текущее штатное расписание"), new BoxLayoutContainer.BoxLayoutData(new Margins(0, 5, 0, 0)));
		headerPanel.add(new FillToolItem());
		headerPanel.add(onlyActualLabel, new BoxLayoutContainer.BoxLayoutData(new Margins(0, 5, 0, 0)));
		return headerPanel;
	}

	private BorderLayoutContainer.BorderLayoutData createNorthWidgetDorderLayoutData() {
		BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(30);
		bld.setCollapsible(false);
		bld.setFloatable(false);
		bld.setMargins(new Margins(5, 0, 5, 0));
		return bld;
	}

	private BorderLayoutContainer.BorderLayoutData createWestWidgetDorderLayoutData() {
		BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
		bld.setCollapsible(false);
		bld.setFloatable(false);
		return bld;
	}

	private void initTree() {
		groupsPanel = new ObjectGroupsPanel("departments", groupContext, false);
		groupsPanel.addSelectionChangedHandler(event -> load());
		// The panel's own header is hidden; the north header panel labels the view instead.
		groupsPanel.getHeader().hide();
		groupsPanel.getElement().getStyle().setBorderWidth(1, Style.Unit.PX);

	}
}
