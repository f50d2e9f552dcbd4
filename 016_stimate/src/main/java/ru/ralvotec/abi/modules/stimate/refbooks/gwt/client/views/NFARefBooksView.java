/*
 * A tree-grid reference book of objects whose records can be moved, copied or attached between
 * groups. The outer view holds the shared state: two id sets of marked records, the department
 * value and the "all objects" flag. The inner NFARefBookView has actions that fill and clear the
 * id sets, an icon provider that draws markers from those sets, and updateActions, which enables
 * actions from the same state. Requests are built by NFARpcRequestBuilder, which adds OrgTypeCls
 * through addCommonParameters and adds Info content to refresh commands when the flag is off. A
 * department field on the toolbar changes OrgTypeCls and reloads the record set.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.CreateGroupDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.InventNumberDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.ParametersDialog;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.RefBookRpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.DepartmentStimateField;

@SuppressWarnings("unused")
public class NFARefBooksView extends RefBooksView {

	/**
	 * Created in fillToolBar and read in createRefBookView without a null check, so fillToolBar
	 * must run before any ref book view is created.
	 */
	private DepartmentStimateField departmentStimateField;

	/**
	 * A non-static inner class, so its actions, icon provider and request builder share the outer
	 * view's id sets and flags.
	 */
	private class NFARefBookView extends RefBookView<RefBookMetadata> {

		private static final String moveMenuItemText = "Перенести в группу";
		private static final String copyMenuItemText = "Скопировать в группу";
		private static final String addToObjectMenuItemText = "Добавить к объекту";

		/**
		 * Action keys used by createActions, createMenu and updateActions; renaming a key means
		 * changing it in all three places.
		 */
		private static final String MARK_FOR_MOVE_IN_GROUP = "markForMoveInGroup";
		private static final String MOVE_IN_GROUP = "moveInGroup";
		private static final String SHOW_IN_GROUP = "showInGroup";
		private static final String MARK_FOR_COPY = "markForCopy";
		private static final String COPY_IN_GROUP = "copyInGroup";
		private static final String ALL_OBJECTS = "allObjects";
		private static final String CREATE_GROUP = "createGroup";
		private static final String ADD_TO_OBJECT = "addToObject";

		/**
		 * Assigned only as a side effect of createRpcRequestBuilder; the action lambdas
		 * dereference it, so the builder must exist before any action runs.
		 */
		private NFARpcRequestBuilder requestBuilder;
		/**
		 * Assigned inside createActions through bind, so each createActions call replaces it with
		 * a new CheckMenuItem.
		 */
		private CheckMenuItem allObjectsInGroupMenuItem;

		NFARefBookView(RefBookSettings<RefBookMetadata> settings) {
			super(settings);
		}

		@Override
		protected ActionsList createActions() {
			return ActionsBuilder.create()
					.action(MARK_FOR_MOVE_IN_GROUP, () -> {
						// Marking adds ids to a HashSet, so marking a record twice keeps one
						// entry; the grid refresh then redraws the marker icons.
						List<Record> selected = recordSetControl.getSelectedItems();
						if (selected == null || selected.isEmpty()) {
							return;
						}
						for (Record r : selected) {
							moveRecordIds.add(r.getRecordId());
						}
						gridRecordSetView.refresh();
					})
					.hint("Отметить для перемещения в группу")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("14")))
					//move
					.action(MOVE_IN_GROUP, () -> {
						// The ids go over as a new array; the set is then cleared, which removes
						// the move markers and disables MOVE_IN_GROUP on the next updateActions.
						recordSetControl.executeAndRefresh("Обработка запроса...", moveRecordIds.toArray(new String[0]),
								requestBuilder.createMoveRequest(moveRecordIds, true),
								requestBuilder.createRefreshRequest());

						moveRecordIds.clear();
					})
					.hint("Перенести в группу")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))
					.action(SHOW_IN_GROUP, () -> {
						// Dereferenced without a check; updateActions enables SHOW_IN_GROUP only
						// when a record is selected.
						final String recordId = recordSetControl.getSelectedItem().getRecordId();
						// The group id is read from the "NodeID" attribute of the reply; a null
						// result leaves the view unchanged.
						StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("NodeID",
								requestBuilder.createGetGroupByIdRequest(recordId),
								new BaseAsyncCallback<String>() {
									@Override
									protected void success(String result) {
										if (result == null) {
											return;
										}
										// Stored before reloadRootObjectGroups is called with the
										// group id.
										selectAfterLoadMasterId = recordId;
										groupsPanel.reloadRootObjectGroups(result);
									}
								}
						);
					})
					.hint("Показать в группе")
					//copy
					.action(MARK_FOR_COPY, () -> {
						List<Record> selected = recordSetControl.getSelectedItems();
						if (selected == null || selected.isEmpty()) {
							return;
						}
						for (Record r : selected) {
							copyRecordIds.add(r.getRecordId());
						}
						gridRecordSetView.refresh();
					})
					.hint("Отметить для копирования")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("77")))
					.action(COPY_IN_GROUP, () -> {
						// Works like MOVE_IN_GROUP, but createCopyRequest sends MoveObjects with
						// NewRecord set to 1.
						recordSetControl.executeAndRefresh("Обработка запроса...", copyRecordIds.toArray(new String[0]),
								requestBuilder.createCopyRequest(copyRecordIds),
								requestBuilder.createRefreshRequest());

						copyRecordIds.clear();
					})
					.hint("Скопировать в группу")
					.icon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("76")))
					.action(ALL_OBJECTS, () -> {
						// The flag is copied before the reload because NFARpcRequestBuilder reads
						// it while building refresh requests.
						showAllObjectsInGroup = allObjectsInGroupMenuItem.isChecked();
						recordSetControl.reload();
					})
					.hint("Все объекты группы")
					.bind(allObjectsInGroupMenuItem = new CheckMenuItem())
					//create group
					.action(CREATE_GROUP, () -> {
						// The dialog receives the selected record. Only the OK button sends a
						// request, and the dialog's result map becomes the GenerateObjects
						// parameters.
						CreateGroupDialog dialog = new CreateGroupDialog(recordSetControl.getSelectedItem());
						dialog.addDialogHideHandler(ed -> {
							if (ed.getHideButton() == Dialog.PredefinedButton.OK) {
								recordSetControl.executeAndRefresh("Обработка запроса...",
										requestBuilder.createGenerateObjectsRequest(((CreateGroupDialog) ed.getSource()).getResult()),
										requestBuilder.createRefreshRequest());
							}
						});
						dialog.show();
					})
					.hint("Создать группу объектов ...")

					.action(ADD_TO_OBJECT, () -> {
						// Sends the same move request as MOVE_IN_GROUP but with false as its flag;
						// enabled only while records are marked and one is selected.
						recordSetControl.executeAndRefresh("Обработка запроса...", moveRecordIds.toArray(new String[0]),
								requestBuilder.createMoveRequest(moveRecordIds, false),
								requestBuilder.createRefreshRequest());
						moveRecordIds.clear();
					})
					.hint("Добавить к объекту")
					.buildActionsList();
		}

		@Override
		protected RecordSetGridColumnConfigsFactory createColumnConfigFactory() {
			return new RecordSetGridColumnConfigsFactory() {
				@Override
				public RecordSetField createField(ColumnMetadata columnMetadata) {
					RecordSetField sf = super.createField(columnMetadata);
					// Only the InvNumText column gets the custom dialog; every other field is
					// returned as the base factory built it.
					if ("InvNumText".equals(columnMetadata.getFieldName())) {
						InventNumberDialog inventNumberDialog = new InventNumberDialog();
						inventNumberDialog.addSelectionHandler(new SelectionHandler<RecordValue>() {
							@Override
							public void onSelection(SelectionEvent<RecordValue> e) {
								// The chosen RecordValue is not sent; the request carries the
								// active object id and the master id. onAny refreshes the record
								// on both success and failure.
								StimateCommonRpc.Async.sendCommand(new RpcRequest(module, "SetInvNumber")
										.addParameter("Object", runtimeContext.getActiveId())
										.addParameter("Group", runtimeContext.getMasterActiveId()),
										new BaseAsyncCallback<Void>() {
									@Override
									protected void onAny(Void result, Throwable caught) {
										recordSetControl.refreshRecord();
									}
								});
							}
						});
						sf.getCell().setCustomDialog(inventNumberDialog);
					}
					return sf;
				}
			};
		}

		@Override
		protected LoadableAbiMenu createMenu(ActionsList actions, LoadableAbiMenu.MenuLoader loader) {
			// recreates allObjectsInGroupMenuItem before it is added below
			createActions();

			LoadableAbiMenu menu = new LoadableAbiMenu();
			menu.setInsertPosition(9);
			menu.setCheckSeparator(false);
			if (loader != null) {
				menu.setLoader(loader);
			}
			// The call order sets the menu order: show, mark move, mark copy, move, copy, a
			// separator, create group, add to object, and finally the check item.
			actions.get(SHOW_IN_GROUP).addTo(menu);
			actions.get(MARK_FOR_MOVE_IN_GROUP).addTo(menu);
			actions.get(MARK_FOR_COPY).addTo(menu);
			actions.get(MOVE_IN_GROUP).addTo(menu);
			actions.get(COPY_IN_GROUP).addTo(menu);
			menu.add(new SeparatorMenuItem());
			actions.get(CREATE_GROUP).addTo(menu);
			actions.get(ADD_TO_OBJECT).addTo(menu);
			menu.add(allObjectsInGroupMenuItem);
			return menu;
		}

		@Override
		protected RecordSetContext<RefBookMetadata> createRecordSetContext() {
			RecordSetContext<RefBookMetadata> rsc = super.createRecordSetContext();
			// Example: a record marked for both move and copy whose Options is "6" gets
			// ["14","77","3"]. An unmarked record with any other Options gets null, not an empty
			// array.
			rsc.setExternalIconProvider(record -> {
				List<String> icons = new ArrayList<>();
				String recordId = record.getRecordId();
				if (moveRecordIds.contains(recordId)) {
					icons.add("14");
				}
				if (copyRecordIds.contains(recordId)) {
					icons.add("77");
				}
				String options = record.getText("Options");
				if ("6".equals(options)){
					icons.add("3");
				}
				return icons.isEmpty() ? null : icons.toArray(new String[0]);
			});
			// Name and InvNumText are editable exactly when Options is not "6", and the default
			// checker is not consulted for them; all other columns use the default checker.
			rsc.setEditCellChecker((record, columnMetadata) -> {
				if (!"Name".equals(columnMetadata.getFieldName()) && !"InvNumText".equals(columnMetadata.getFieldName()))
				{
					return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, columnMetadata);
				}
				String options = record.getText("Options");
				return !"6".equals(options);
			});
			return rsc;
		}

		@Override
		protected RefBookRpcRequestBuilder<StimateRuntimeContext> createRpcRequestBuilder() {
			// Sets the field used by the actions and also returns the builder to the base class.
			return (requestBuilder = new NFARpcRequestBuilder(module, runtimeContext));
		}

		@Override
		protected LoadableAbiMenu.MenuLoader createMenuLoader(boolean forceStartSeparator) {
			// Ignores the argument and always passes true.
			return super.createMenuLoader(true);
		}

		@Override
		protected void updateActions(ActionsList actions) {
			// Example: editable, record "A" selected, two ids marked for move, group "G" selected.
			// MOVE_IN_GROUP is then enabled with hint Перенести в группу "G", and ADD_TO_OBJECT is
			// enabled with hint Добавить к объекту "A".
			Record active = recordSetControl.getSelectedItem();
			boolean notNull = active != null;
			boolean editable = recordSetContext.isEditable();
			actions.get(MARK_FOR_MOVE_IN_GROUP).setEnabled(editable && notNull);
			actions.get(MARK_FOR_COPY).setEnabled(editable && notNull);


			actions.get(MOVE_IN_GROUP).setEnabled(editable && !moveRecordIds.isEmpty());
			actions.get(MOVE_IN_GROUP).setHint(
					"Перенести в группу" + (!moveRecordIds.isEmpty() && groupsPanel.getSelectedItemName() != null ?
							" \"" + groupsPanel.getSelectedItemName() + "\"" : ""));

			actions.get(COPY_IN_GROUP).setEnabled(editable && !copyRecordIds.isEmpty());
			actions.get(COPY_IN_GROUP).setHint(
					"Скопировать в группу" + (!copyRecordIds.isEmpty() && groupsPanel.getSelectedItemName() != null ?
							" \"" + groupsPanel.getSelectedItemName() + "\"" : ""));

			actions.get(CREATE_GROUP).setEnabled(editable && notNull);

			actions.get(ADD_TO_OBJECT).setEnabled(editable && notNull && !moveRecordIds.isEmpty());
			actions.get(ADD_TO_OBJECT).setHint(
					"Добавить к объекту" + (!moveRecordIds.isEmpty() && notNull ?
							" \"" + active.getTitle() + "\"" : ""));

			// ALL_OBJECTS is the one action enabled whatever the selection or editability.
			actions.get(ALL_OBJECTS).setEnabled(true);
			actions.get(SHOW_IN_GROUP).setEnabled(editable && notNull);
			// Keeps the check item, which createActions may have recreated, in line with the
			// shared flag.
			allObjectsInGroupMenuItem.setChecked(showAllObjectsInGroup, true);
		}
	}

	private class NFARpcRequestBuilder extends RefBookRpcRequestBuilder<StimateRuntimeContext> {

		NFARpcRequestBuilder(String module, StimateRuntimeContext runtimeContext) {
			// The base builder receives "HandleTable" together with the module and context.
			super(module, "HandleTable", runtimeContext);
		}

		/**
		 * Ids are joined with commas in HashSet iteration order, so the order in the string is not
		 * fixed. The target group is the master active id.
		 */
		public RpcRequest createCopyRequest(Set<String> copyRecordIds) {
			return createRequest(module, "MoveObjects")
					.addParameter("ID", String.join(",", copyRecordIds))
					.addParameter("GroupID", runtimeContext.getMasterActiveId())
					.addParameter("NewRecord", 1);
		}

		public RpcRequest createGenerateObjectsRequest(Map<String, String> params) {
			RpcRequest rpcRequest = createRequest(module, "GenerateObjects");
			// Map.putAll replaces any parameter already present under the same key.
			rpcRequest.getParameters().putAll(params);
			return rpcRequest;
		}

		@Override
		public RpcRequest createRefreshRequest() {
			RpcRequest request = super.createRefreshRequest();
			// Both refresh variants add Info=1 only while "all objects" is off; with the default
			// true the command is left unchanged.
			if (!showAllObjectsInGroup) {
				request.getCommand().addContent("Info", "1");
			}
			return request;
		}

		@Override
		public RpcRequest createRefreshRequest(Record record) {
			RpcRequest request = super.createRefreshRequest(record);
			if (!showAllObjectsInGroup) {
				request.getCommand().addContent("Info", "1");
			}
			return request;
		}

		@Override
		protected RpcRequest addCommonParameters(RpcRequest request) {
			// Every request that passes through here carries the current department id, which is
			// "0" until a department is set.
			return super.addCommonParameters(request).addParameter("OrgTypeCls", orgTypeCls);
		}
	}

	private String orgTypeCls = "0";
	/**
	 * Defaults to true, so refresh requests have no Info content until the check item is cleared.
	 */
	private boolean showAllObjectsInGroup = true;
	/**
	 * These sets are kept across reloads and emptied only by the move, copy and add-to-object
	 * actions.
	 */
	private final HashSet<String> moveRecordIds = new HashSet<>();
	private final HashSet<String> copyRecordIds = new HashSet<>();

	public NFARefBooksView(final String siteItemId, final String module, final String objType, final String sectionId) {
		super(siteItemId, module, objType, sectionId);

		// The group id is read when the item is clicked, so the dialog opens for the group that is
		// active at that moment.
		MenuItem parametersMenuItem = new MenuItem("Параметры", e ->
				new ParametersDialog(module, groupContext.getActiveId()).show());
		parametersMenuItem.setIcon(StimateIconsHelper.getImageResource(StimateIconsHelper.extractIcon("79")));
		groupsPanel.setAdditionalMenu(Collections.singletonList(parametersMenuItem));
	}

	@Override
	protected RefBookView<RefBookMetadata> createRefBookView(RefBookView.RefBookSettings<RefBookMetadata> settings) {
		final RefBookMetadata metadata = settings.getMetadata();
		// The grid is forced into tree mode, with Name as the tree column, before the view is
		// built from the metadata.
		metadata.getGrid().setTree(true);
		metadata.getGrid().setTreeColumn("Name");
		final RefBookView<RefBookMetadata> refBookView = new NFARefBookView(settings);

		// Copies a department that is already chosen, so a newly built view sends its id rather
		// than the default.
		if (departmentStimateField.getValue() != null) {
			orgTypeCls = departmentStimateField.getValue().getId();
		}
		return refBookView;
	}

	@Override
	protected void fillToolBar(ToolBar toolBar) {
		super.fillToolBar(toolBar);

		UI.actions()
				.action("openSearchView", "Поиск", this::showSearchView)
				.hint("Открыть/закрыть детализацию \"Поиск\"")
				.buildActionsList().addTo(toolBar);
		departmentStimateField = new DepartmentStimateField();
		departmentStimateField.addValueChangeHandler(e -> {
			RecordValue dept = e.getValue();
			// A null value is ignored. Otherwise editing is finished, the id is stored and the
			// record set is reloaded, so later requests send the new OrgTypeCls.
			if (dept == null) return;
			((StimateField) e.getSource()).finishEditing();
			orgTypeCls = dept.getId();
			refBookView.getRecordSetControl().reload();
		});
		toolBar.add(new SeparatorToolItem());
		toolBar.add(new Label("Учреждение:"));
		BoxLayoutContainer.BoxLayoutData layoutData = new BoxLayoutContainer.BoxLayoutData();
		layoutData.setFlex(1.0);
		toolBar.add(departmentStimateField, layoutData);
	}

	@Override
	protected List<BaseTableMetadata<?>> getBaseDetailMetadata(RefBookMetadata refBookMetadata) {
		List<BaseTableMetadata<?>> detailList = super.getBaseDetailMetadata(refBookMetadata);
		// Inserts the description two places from the end when that index is positive, otherwise
		// at the front. Example: size 5 gives index 3, size 3 gives 1, and size 2 or less gives 0.
		detailList.add(detailList.size() - 2 > 0 ? detailList.size() - 2: 0, new SimpleTableMetadata("Описание", "description"));
		return detailList;
	}

	@Override
	protected RefBooksViewPreferences createPreferences() {
		final TreeStore<TreeItem> treeStore = groupsPanel.getGroupsTreeGrid().getTreeStore();
		TreeItem rootItem = treeStore.findModelWithKey(groupContext.getActiveId());
		TreeItem parent = null;
		// Walks up from the active group to the root of its tree. Example: object type "X" with
		// root id "7" gives the key "X-group_7".
		while ((parent = treeStore.getParent(rootItem)) != null){
			rootItem = parent;
		}
		return new RefBooksViewPreferences(tableMetadata.getObjType() + "-group_" + rootItem.getId());
	}

	private void showSearchView() {
		// If search is not the active tab it is selected and expanded; if it already is, the
		// details panel toggles between expanded and collapsed.
		if (!searchFakeMetadata.equals(details.getActiveTab())) {
			details.setActiveTab(searchFakeMetadata);
			if (!details.isExpanded()) {
				details.expand();
			}
		} else {
			if (details.isExpanded()) {
				details.collapse();
			} else {
				details.expand();
			}
		}
	}
}
