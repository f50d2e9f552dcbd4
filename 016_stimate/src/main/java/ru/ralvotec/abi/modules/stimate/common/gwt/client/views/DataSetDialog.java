/*
 * Modal dialog that lets the user pick rows or tree nodes from a data set named by the "path"
 * parameter, and optionally edit the rows. The constructor reads the parameters, sets up Select
 * and Cancel buttons and masks the dialog. It then builds either a checkable tree at once or,
 * after fetching the table metadata, an editable grid. Both paths end in afterCreateWidget, which
 * installs the view and removes the mask. The view that was built decides what getSelection
 * returns: a non-null recordSetControl means table mode. Callers read isCancelled and getSelection
 * after the dialog hides.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferences;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesNode;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.DataSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.common.shared.util.Lists;

public class DataSetDialog extends Dialog implements SelectEvent.SelectHandler {
	/**
	 * Module name used by both the tree requests and the table requests.
	 */
	private static final String MODULE = "programs";
	/**
	 * Prefix of the preferences key; the dialog heading is appended, so dialogs with different
	 * titles keep separate sizes and grid settings.
	 */
	private static final String PREFERENCES_GROUP = "dataSetDialog";
	/**
	 * Table-mode state; these three stay null in tree mode, and getSelection relies on that.
	 */
	private RecordSetContext<SimpleTableMetadata> recordSetContext;
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridRecordSetView;

	/**
	 * Starts true and becomes false only when Select is pressed.
	 */
	private boolean cancelled = true;
	private boolean readOnly = false;
	private final TextButton selectButton;
	/**
	 * Sent as "Path" on every tree and table request this dialog makes.
	 */
	private final String path;
	private boolean multiSelect;
	/**
	 * Set only in tree mode; the multi-select checkbox handler uses it, so the checkbox is created
	 * only after the panel exists.
	 */
	private ObjectGroupsPanel groupsPanel;
	/**
	 * Comma-separated preselection from the "Selection" parameter: node ids in tree mode, integer
	 * record indexes in table mode, e.g. "3,7".
	 */
	private String checked;
	private CheckBox multiSelectCheckBox;

	public DataSetDialog(Map<String, StimateIntermediateResponseParameter> params) {
		// The "path" parameter must be present; the other parameters are optional.
		this.path = params.get("path").asString();
		String title = params.containsKey("title") ? params.get("title").asString() : null;
		String index = params.containsKey("recordIndex") ? params.get("recordIndex").asString() : null;
		this.checked = params.containsKey("Selection") ? params.get("Selection").asString() : null;
		// Read-only only when the value is exactly "1"; any other value or a missing key leaves
		// the dialog editable.
		this.readOnly = params.containsKey("ReadOnly") && params.get("ReadOnly").asString().equals("1");
		int dialogType = params.containsKey("DlgType") ? params.get("DlgType").asInt() : -1;
		// Multi-select only when "CanMultiSel" is 1; missing means single selection.
		this.multiSelect = params.containsKey("CanMultiSel") ? params.get("CanMultiSel").asInt() == 1 : false;

		setHeadingText(title);
		setModal(true);
		setClosable(false);
		setHideOnButtonClick(true);
		setMaximizable(true);

		// The default buttons are removed, and both new buttons use this dialog as handler, so
		// onSelect can tell them apart by source.
		getButtonBar().clear();
		selectButton = new TextButton("Выбрать", this);
		// Select stays disabled until a selection exists; in multi-select tree mode it is enabled
		// at once.
		selectButton.setEnabled(false);
		getButtonBar().add(selectButton);
		getButtonBar().add(new TextButton("Отмена", this));

		// The key uses the heading text, so this must run after setHeadingText; with no stored
		// preferences the size is 600 by 400.
		StimateDialogsPreferencesManager.get().setupPreferencesSupport(this, PREFERENCES_GROUP + "." + getPreferencesKey(),
				ImmutableMap.of(
						StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Width, 600,
						StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Height, 400));

		Mask.mask(this, "Загрузка данных");

		// Only DlgType 2 builds the tree; any other value, including -1 when the key is missing,
		// loads table metadata and builds the grid.
		if(dialogType == 2) {
			createCheckableTree();
		}
		else {
			DataSetRpc.Async.getDataSetMetadata(path, new BaseAsyncCallback<SimpleTableMetadata>(this) {

				@Override
				protected void success(SimpleTableMetadata result) {
					createRecordSetView(result);
				}
			});
		}
	}

	/**
	 * Adds a checkbox at the left of the button bar that switches the tree between checking and
	 * single selection.
	 */
	private void createMultiSelectCheckBox() {
		// move select button closer
		getButtonBar().setPack(BoxLayoutContainer.BoxLayoutPack.START);

		multiSelectCheckBox = new CheckBox();
		// Passing false as the second argument sets the initial state without firing the change
		// handler added below.
		multiSelectCheckBox.setValue(multiSelect, false);
		multiSelectCheckBox.setBoxLabel("Множественный выбор");

		// inject checkbox in the left side
		getButtonBar().insert(multiSelectCheckBox, 0, new BoxLayoutContainer.BoxLayoutData());
		getButtonBar().insert(new FillToolItem(), 1);

		// left align checkbox
		multiSelectCheckBox.getElement().getStyle().setFloat(Style.Float.LEFT);

		multiSelectCheckBox.addValueChangeHandler(vce -> {
			multiSelect = vce.getValue();
			groupsPanel.setCheckable(multiSelect);
		});
	}

	/**
	 * In table mode returns selected record indexes as strings, e.g. rows 3 and 7 give ["3", "7"].
	 * In tree mode returns the checked node ids, or a list of the one selected id, or an empty
	 * list when nothing is selected.
	 */
	public List<String> getSelection() {
		if (recordSetControl != null) {
			// из Table
			return Lists.map(recordSetControl.getSelectedItems(), item -> String.valueOf(item.getIndex()));
		} else {
			// из Tree
			if (multiSelect) {
				return Lists.map(groupsPanel.getCheckedItems(), item -> item.getId());				
			}
			else {
				TreeItem gsi = groupsPanel.getSelectedItem();
				return gsi != null ? Collections.singletonList(gsi.getId()) : Collections.emptyList();
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void onSelect(SelectEvent event) {
		// The flag is set before onButtonPressed, so it already holds its final value when the
		// button click hides the dialog.
		cancelled = event.getSource() != selectButton;
		onButtonPressed((TextButton) event.getSource());
	}

	/**
	 * Shared last step of both views; forceUnmask removes the loading mask set in the constructor.
	 */
	private void afterCreateWidget(Widget widget) {
		setWidget(widget);
		setFocusWidget(widget);
		forceLayout();

		Mask.forceUnmask(this);
	}

	/**
	 * Every action works on recordSetControl, so these exist only in table mode.
	 */
	private ActionsList createActions() {
		return ActionsBuilder.create()
				.action("save", () -> recordSetControl.saveRecord()).hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave()).hotkey("Ctrl+S")
				.action("delete", () -> recordSetControl.deleteRecords()).hint("Удалить").icon(DefaultResources.INSTANCE.remove()).hotkey("Ctrl+Del")
				.action("create", () -> recordSetControl.createRecord()).hint("Новая запись").icon(CommonResources.$.actionCreate()).hotkey("Insert")
				.action("rejectChanges", () -> recordSetControl.rejectChanges()).hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel())
				.buildActionsList();
	}

	private void createCheckableTree() {
		GroupsContext context = new GroupsContext("99", "0");
		// The anonymous subclass adds "Path" to every group-tree load so the tree reads the chosen
		// data set.
		groupsPanel = new ObjectGroupsPanel(context, new BaseObjectGroupsPanelRpc(MODULE, context) {
			@Override
			protected RpcRequest createGetGroupTreeRequest(String groupId) {
				return super.createGetGroupTreeRequest(groupId).addParameter("Path", path);
			}
		}, multiSelect);
		groupsPanel.getHeader().hide();

		// In multi-select mode the root is reloaded, and on success the ids in checked are ticked
		// once after a fixed 300 ms delay. The command returns false, so it does not repeat.
		// Select is enabled at once because an empty set of checks is accepted.
		if (multiSelect) {
			groupsPanel.reloadRootObjectGroups(null, null, new BaseAsyncCallback<TreeItem[]>() {

				@Override
				protected void success(TreeItem[] result) {
					if (!Strings.isNullOrEmpty(checked)) {
						Scheduler.get().scheduleFixedDelay(() -> {
							groupsPanel.setCheckedSelection(Arrays.asList(checked.split(",")));
							return false;
						}, 300);
					}
				}
			});			
			selectButton.setEnabled(true);
		}
		else {
			// In single mode checked is passed to loadObjectGroups, and Select follows whether a
			// node is selected.
			groupsPanel.loadObjectGroups(null, checked);	
			groupsPanel.addSelectionChangedHandler(sce -> selectButton.setEnabled(groupsPanel.getSelectedItem() != null));
		}
		
		createMultiSelectCheckBox();
		
		afterCreateWidget(groupsPanel);
		// Deferred so focus is set after the widget is attached and laid out.
		Scheduler.get().scheduleDeferred(() -> groupsPanel.focus());
	}

	/**
	 * Menu order is create, save, reject changes, delete, whatever order the actions were defined
	 * in.
	 */
	private Menu createMenu(final ActionsList actions) {
		AbiMenu menu = new AbiMenu();
		
		actions.get("create").addTo(menu);
		actions.get("save").addTo(menu);
		actions.get("rejectChanges").addTo(menu);
		actions.get("delete").addTo(menu);

		return menu;
	}

	private void createRecordSetView(SimpleTableMetadata result) {
		// preprocessMetadata runs before the context is built, so the stored grid settings are
		// applied to the metadata the grid is built from.
		GridViewPreferencesManager gridPreferencesManager = GridViewPreferencesManager.of(StimateDialogsPreferencesNode.get().getNode(), PREFERENCES_GROUP + "." + getPreferencesKey());
		gridPreferencesManager.preprocessMetadata(result);

		recordSetContext = new RecordSetContext<SimpleTableMetadata>(result);
		recordSetContext.setRestoreSelectionById(false);

		// Every table request gets "Path" added to the common parameters, so all loads and edits
		// go to the chosen data set.
		RpcRequestBuilder requestBuilder = new RpcRequestBuilder(MODULE, "HandleTable") {
			@Override
			protected RpcRequest addCommonParameters(RpcRequest request) {
				return super.addCommonParameters(request).addParameter("Path", path);
			}
		};
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
		// Select is enabled only while at least one record is selected.
		recordSetControl.addSelectionChangedHandler(e -> selectButton.setEnabled(!Lists.isNullOrEmpty(e.getSelection())));

		recordSetContext.setActions(createActions());
		recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
		// The context calls updateActions to refresh the enabled state of the actions.
		recordSetContext.setActionsUpdater(this::updateActions);

		gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
		recordSetControl.setView(gridRecordSetView);
		gridRecordSetView.setBorders(true);

		// Turns checked into record indexes, e.g. "2,5" gives {2, 5}; each entry must parse as an
		// integer or Integer.valueOf throws. With no preselection, selectById(null) is called
		// instead.
		Set<Integer> selectedIndexes = null;
		if (!Strings.isNullOrEmpty(checked)) {
			selectedIndexes = new HashSet<>();
			for (String s : checked.split(",")) {
				selectedIndexes.add(Integer.valueOf(s));
			}
		}
		if (!Lists.isNullOrEmpty(selectedIndexes)) {
			recordSetControl.selectByIndexes(selectedIndexes);
		} else {
			recordSetControl.selectById(null);
		}

		// ReadOnly disables editing, and updateActions also blocks create and delete.
		recordSetControl.setEditable(!readOnly);

		gridPreferencesManager.bindGrid(gridRecordSetView, recordSetControl);

		afterCreateWidget(gridRecordSetView.asWidget());
		Scheduler.get().scheduleDeferred(() -> gridRecordSetView.focus());
	}

	/**
	 * Create needs an editable dialog with no pending changes. Delete needs no pending changes and
	 * a deletable selection. Save and reject need pending changes and a selected row.
	 */
	private void updateActions(final ActionsList actions) {
		boolean modified = recordSetControl.hasModifiedOrNewRecord();
		boolean notNull = recordSetControl.getSelectedItem() != null;
		boolean canDelete = !readOnly && recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());

		actions.get("create").setEnabled(!readOnly && !modified);
		actions.get("delete").setEnabled(!modified && canDelete);
		actions.get("save").setEnabled(modified && notNull);
		actions.get("rejectChanges").setEnabled(modified && notNull);
	}

	private String getPreferencesKey() {
		// A null or empty heading falls back to "default", so all untitled dialogs share one
		// preferences entry.
		return Strings.isNullOrEmpty(getHeader().getText()) ? "default" : getHeader().getText();
	}
}
