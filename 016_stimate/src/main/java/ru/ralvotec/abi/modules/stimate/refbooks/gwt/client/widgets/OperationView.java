/*
 * Builds an editable tree grid of operations for one module and section, with a collapsible filter
 * panel on the left and a toolbar above it that offers to reset the filter. The constructor only
 * requests the table metadata. `onMetadataLoaded` then creates the record-set control, the grid,
 * the filter panel and the toolbar, in that order, because later steps read fields that earlier
 * steps set. The "UsedDocs" column gets its own cell: it records the document selection when
 * editing starts and when it ends, then sends the difference as `SetCheckState` commands when the
 * dropdown collapses. When a dialog embeds the view, `createSelectableView` may run before the
 * metadata arrives, so the selection link is completed in `onMetadataLoaded`.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.HasSupportSelection;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.BaseStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SelectableViewGridCard;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Implements `IsSelectableView` so that a dialog can host this view through
 * `createSelectableView`.
 */
public class OperationView extends CompositeLayout implements SelectableView.IsSelectableView {
	/**
	 * The same key is used by `createActions` to define the action and by `createMenu` to look it
	 * up, so the two must match.
	 */
	private static final String ACTION_TOGGLE_FILTER_PANEL = "toggleFilterPanel";

	/**
	 * `module` names the server module for most requests, and `sectionId` goes out as "SectionID"
	 * with the table, filter and check-state requests.
	 */
	private String module;
	private String sectionId;
	/**
	 * This field and the widget fields below it stay null until `onMetadataLoaded` runs. Action
	 * handlers and callbacks read them only after that point.
	 */
	private RecordSetControl recordSetControl;
	private GridRecordSetView2 gridRecordSetView;
	private BaseStimateFilterPanel filterPanel;
	private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
	/**
	 * Created at construction so that `initWidget` and the loading mask can use it before any
	 * metadata exists.
	 */
	private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	private AbiBorderLayoutContainer abiBorderLayoutContainer;
	private SelectableViewGridCard selectableView;
	private ToolBar toolBar;

	// Selection of used documents before and after editing; the difference is saved on collapse
	private List<RecordValue> usedDocsStartList;
	/**
	 * Holds the latest selection seen while the dropdown is open. Null means nothing has changed
	 * since the baseline, and `saveUseDocs` then sends nothing.
	 */
	private List<RecordValue> usedDocsFinishList;
	/**
	 * Set by `collapse`, so that selection events raised while or after the dropdown closes cannot
	 * overwrite the finish list before `saveUseDocs` reads it.
	 */
	private boolean collapseCalled = false;

	public OperationView(final String module, final String sectionId) {
		this.module = module;
		this.sectionId = sectionId;
		initWidget(container);
		Mask.mask(container, "Загрузка...");
		// Sends two requests: the table layout and the "GetFields" command on "HandleTable" for
		// this section.
		StimateCommonRpc.Async.getSimpleTableMetadata(new RpcRequest(module, "GetTableLayout"),
				new RpcRequest(module, "HandleTable").addParameter("SectionID", sectionId)
						.setCommand(new RpcCommand("GetFields")),
				new BaseAsyncCallback<SimpleTableMetadata>(container) {
					@Override
					protected void success(SimpleTableMetadata result) {
						// The grid is forced into tree mode, which the "createChild" action
						// depends on.
						result.getGrid().setTree(true);
						onMetadataLoaded(result);
					}
				});

	}

	private void onMetadataLoaded(SimpleTableMetadata tableMetadata) {
		ColumnMetadata[] ocm = tableMetadata.getGrid().getColumns();
		// The new array is one element longer so that the "Name" column comes first. For example,
		// three server columns become four, and server column i moves to index i+1.
		ColumnMetadata[] cms = new ColumnMetadata[ocm.length + 1];
		cms[0] = new StimateFieldMetadataBuilder().fieldName("Name").id("Name")
				.header("Наименование операции").width(150).editable(true).sortable(true)
				.dataType(1).asColumnMetadata();

		for (int i = 0; i < ocm.length; i++)
			cms[i + 1] = ocm[i];
		tableMetadata.getGrid().setColumns(cms);
		// Every request built through this builder carries "SectionID", so loads and saves stay
		// within this section.
		RpcRequestBuilder requestBuilder = new RpcRequestBuilder(
				module, "HandleTable") {
			@Override
			protected RpcRequest addCommonParameters(RpcRequest request) {
				return super.addCommonParameters(request).addParameter("SectionID", sectionId);
			}

		};
		// Only the "UsedDocs" column gets the tracking cell and a per-row value proxy. Every other
		// column uses the default field.
		RecordSetGridColumnConfigsFactory ccfactory = new RecordSetGridColumnConfigsFactory() {
			@Override
			public RecordSetField createField(final ColumnMetadata columnMetadata) {
				RecordSetField rsf;
				if (columnMetadata.getFieldName().equals("UsedDocs")) {
					rsf = new RecordSetField(
							new RecordSetFieldCell(columnMetadata) {

								@Override
								protected void onListViewSelectionChanged(
										List<RecordValue> selection) {
									super.onListViewSelectionChanged(selection);
									// The first selection event after attach or after a save is
									// the initial state of the cell, so it is taken as the
									// baseline and not counted as an edit.
									// A cell with no document types gets no initial selection
									// event, so its baseline is empty.
									if (usedDocsStartList == null && Strings.isNullOrEmpty(getRecord().getText(columnMetadata.getFieldName())))
										usedDocsStartList = new ArrayList<>();
									if (usedDocsStartList == null) {
										usedDocsStartList = new ArrayList<>(selection);
										return;
									}
									// Once `collapse` has set the flag, later events leave the
									// finish list alone until `saveUseDocs` clears the flag.
									if (!collapseCalled)
										usedDocsFinishList = new ArrayList<>(selection);

								}

								@Override
								public void collapse(Cell.Context context, XElement parent) {
									// The flag is set before `super.collapse`, so any selection
									// event fired during the collapse is not taken as an edit.
									collapseCalled = true;
									super.collapse(context, parent);
									saveUseDocs(getRecord());
								}
							}, columnMetadata) {

						@Override
						protected void onAttach() {
							// The tracking state is cleared on every attach, so each editing
							// session starts from a new baseline.
							usedDocsStartList = null;
							usedDocsFinishList = null;
							collapseCalled = false;
							super.onAttach();
						}
					};
					rsf.setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, final String query,
								final AsyncCallback<RecordValue[]> callback) {
							// The options depend on the row being edited: "GetDocumentTypes" is
							// asked with that record's id, and the values are read from "Items".
							Record record = rsf.getCell().getRecord();
							RpcRequest request = new RpcRequest(OperationView.this.module, "GetDocumentTypes");
							request.addParameter("ID", record.getRecordId());
							StimateCommonRpc.Async.getRecordValues(request, "Items", callback);
						}
					});
				} else {
					rsf = super.createField(columnMetadata);
				}
				return rsf;
			}
		};

		final RecordSetContext<SimpleTableMetadata> recordSetContext = new RecordSetContext<>(
				tableMetadata);
		recordSetContext.setAddIdToSaveRequest(true);
		// Chooses one icon id per row. A positive record id with a CfgID of zero gives "3", and
		// any non-zero CfgID gives "2". For example, record id "15" with no parsable CfgID parses
		// to 15 and 0, which gives "3". A record id of "0" with CfgID 0 gives no icon, and the
		// provider then returns null instead of an empty array.
		recordSetContext.setExternalIconProvider(record -> {
			List<String> icons = new ArrayList<>();
			if (record != null) {
				final int iId = Util.parseInt(record.getRecordId(), 0);
				final int cfgId = Util.parseInt(record.getId("CfgID"), 0);
				if (iId > 0 && cfgId == 0)
					icons.add("3");
				else if (cfgId != 0)
					icons.add("2");
			}

			return Lists.isNullOrEmpty(icons) ? null : icons.toArray(new String[0]);
		});
		// The actions must exist before `createMenu` runs, because the menu is built from this
		// list.
		recordSetContext.setActions(createActions());
		recordSetContext.setActionsUpdater(this::updateActions);
		recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
		recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
		// After each reload the server is asked through "GetFiltered" whether a filter is active.
		// A result of "1" shows the reset toolbar. Anything else hides the toolbar and clears the
		// filter values. The size cache is cleared and the layout forced because the toolbar's
		// visibility changes the space left for the grid.
		recordSetControl.addRecordSetControlReloadEventHandler(e -> {
			StimateCommonRpc.Async.sendCommandsReturnStringFromAttribute(
					new RpcRequest[] {
							new RpcRequest(module, "GetFiltered").addParameter("SectionID", sectionId) },
					"Result", new BaseAsyncCallback<String>() {
						@Override
						protected void success(String result) {
							boolean filtered = "1".equals(result);
							OperationView.this.toolBar.setVisible(filtered);
							if (!filtered) {
								PropertyGridHelper.clearPropertiesValues(OperationView.this.propertiesGrid);
							}
							OperationView.this.abiBorderLayoutContainer.clearSizeCache();
							OperationView.this.container.forceLayout();
						}
					});
		});

		// The grid view reads from the control's loader, and `setView` connects the control back
		// to the view.
		gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(),
				recordSetContext, ccfactory);
		recordSetControl.setView(gridRecordSetView);
		gridRecordSetView.setBorders(true);

		abiBorderLayoutContainer = new AbiBorderLayoutContainer(true);
		// Submitting the filter panel applies the filter. `createFilterPanel` also assigns
		// `propertiesGrid`, so the reload handler can use that field only after this line.
		abiBorderLayoutContainer.setWestWidget(filterPanel = createFilterPanel(
				() -> filterAction(false)), createFilterPanelBorderLayoutData());
		abiBorderLayoutContainer.setCenterWidget(gridRecordSetView);
		container.add(abiBorderLayoutContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		// The toolbar is inserted at index 0, above the grid, with a height of -1 so that it takes
		// its own natural height.
		container.insert(toolBar = createToolBar(), 0, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		container.forceLayout();
		// selectableView is set only if createSelectableView ran before the metadata arrived. In
		// that case the selection link is made here, once recordSetControl exists; without one
		// (the server's modal dialog) the first row is selected, which starts the first load.
		if (selectableView != null)
			selectableView.setMainHasSupportSelection(recordSetControl);
		else
			recordSetControl.selectById(null);
		// The layout data starts expanded. Collapsing is deferred until after the forced layout,
		// so the panel begins closed.
		Scheduler.get().scheduleDeferred(() -> {
			filterPanel.collapse();
		});
	}

	/**
	 * Computes the added and removed documents with `removeAll`, which compares by `RecordValue`
	 * equality. For example, start [A, B] and finish [B, C] give added [C] and removed [A], which
	 * become two requests: C with State 1 and A with State 0.
	 */
	private void saveUseDocs(Record record) {
		// Returns early, leaving the flags as they are, when no baseline was taken or no selection
		// event came after it.
		if (usedDocsStartList == null || usedDocsFinishList == null)
			return;
		List<RecordValue> added = new ArrayList<>(usedDocsFinishList);
		added.removeAll(usedDocsStartList);
		List<RecordValue> removed = new ArrayList<>(usedDocsStartList);
		removed.removeAll(usedDocsFinishList);
		final String recordId = recordSetControl.getRecordId(record);
		List<RpcRequest> requests = new ArrayList<>(0);
		for (RecordValue doc : added)
			requests.add(creteRequest(doc.getId(), true, recordId));
		for (RecordValue doc : removed)
			requests.add(creteRequest(doc.getId(), false, recordId));
		if (!requests.isEmpty()) {
			gridRecordSetView.mask("Сохранение...");
			// The row is refreshed in `onAny`, on success or failure, so the grid shows the state
			// the server actually stored.
			StimateCommonRpc.Async.sendCommands(requests.toArray(new RpcRequest[0]),
					new BaseAsyncCallback<Void>(gridRecordSetView.asWidget()) {
						@Override
						protected void onAny(Void result, Throwable caught) {
							recordSetControl.refresh(new String[] { recordId });
						}
					});
		}
		// The tracking state is cleared even when nothing was sent, so the next edit takes a new
		// baseline.
		usedDocsStartList = null;
		usedDocsFinishList = null;
		collapseCalled = false;
	}

	/**
	 * Sends to the "acctools" module rather than `module`, with State 1 to add and 0 to remove.
	 * Hyphens are removed from the document id, so "ab-cd" is sent as "abcd".
	 */
	private RpcRequest creteRequest(String docCfgId, boolean add, String recordId) {
		return new RpcRequest("acctools", "SetCheckState").addParameter("State", add ? 1 : 0)
				.addParameter("DocCfgID", docCfgId.replaceAll("-", "")).addParameter("ID", recordId)
				.addParameter("SectionID", sectionId);
	}

	private BorderLayoutContainer.BorderLayoutData createFilterPanelBorderLayoutData() {
		// The west region is 200 wide and can shrink no lower than 200. It has a splitter, a mini
		// collapse button and a 5-pixel right margin.
		BorderLayoutContainer.BorderLayoutData wbld = new BorderLayoutContainer.BorderLayoutData(200);
		wbld.setCollapsed(false);
		wbld.setCollapsible(true);
		wbld.setSplit(true);
		wbld.setCollapseMini(true);
		wbld.setMargins(new Margins(0, 5, 0, 0));
		wbld.setMinSize(200);
		return wbld;
	}

	/**
	 * Every key looked up here must be defined in `createActions`, including the filter-panel
	 * toggle placed after the separator.
	 */
	private Menu createMenu(ActionsList actions) {
		Menu menu = new AbiMenu();
		actions.get("create").addTo(menu);
		actions.get("createChild").addTo(menu);
		actions.get("save").addTo(menu);
		actions.get("rejectChanges").addTo(menu);
		actions.get("delete").addTo(menu);
		menu.add(new SeparatorMenuItem());
		actions.get(ACTION_TOGGLE_FILTER_PANEL).addTo(menu);
		return menu;
	}

	/**
	 * The handlers read `recordSetControl` and `filterPanel` only when invoked, so building the
	 * list before those fields are assigned works.
	 */
	private ActionsList createActions() {
		return ActionsBuilder.create()
				.action("save", () -> {
					recordSetControl.saveRecord();
				}).hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave()).hotkey("Ctrl+S").action("delete", () -> {
					recordSetControl.deleteRecords();
				}).hint("Удалить").icon(DefaultResources.INSTANCE.remove()).hotkey("Ctrl+Del").action("create", () -> {
					recordSetControl.createRecord();
				}).hint("Новая операция").icon(CommonResources.$.actionCreate()).hotkey("Insert")
				.action("createChild", () -> {
					recordSetControl.createChildRecord();
				}).hint("Создать в группе").icon(CommonResources.$.actionCreate()).action("rejectChanges", () -> {
					recordSetControl.rejectChanges();
				}).hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel())
				.action(ACTION_TOGGLE_FILTER_PANEL, () -> {
					filterPanel.setExpanded(!filterPanel.isExpanded());
				}).hint("Панель фильтрации операций").buildActionsList();
	}

	/**
	 * Pending edits block create, createChild and delete, and enable save and reject. For example,
	 * an editable grid with a modified row leaves only save and rejectChanges enabled. The
	 * filter-panel toggle is never changed here.
	 */
	private void updateActions(ActionsList actions) {
		boolean recordNotNull = recordSetControl.getSelectedItem() != null;
		boolean isEditable = recordSetControl.isEditable();
		boolean hasModifiedRecord = recordSetControl.hasModifiedOrNewRecord();
		boolean canDelete = recordSetControl
				.canDeleteRecords(recordSetControl.getSelectedItems());
		actions.get("create").setEnabled(
				isEditable && !hasModifiedRecord && recordSetControl.getCanCreateRecords());
		actions.get("createChild").setEnabled(recordNotNull && isEditable && !hasModifiedRecord
				&& recordSetControl.getCanCreateRecords());
		actions.get("delete").setEnabled(isEditable && canDelete && !hasModifiedRecord);
		actions.get("save").setEnabled(hasModifiedRecord);
		actions.get("rejectChanges").setEnabled(hasModifiedRecord);
	}

	private ToolBar createToolBar() {
		ToolBar toolBar = new ToolBar();
		toolBar.setBorders(false);
		toolBar.add(new TextButton("Снять установленный фильтр",
				(SelectEvent.SelectHandler) e -> filterAction(true)));
		return toolBar;
	}

	/**
	 * Sends "ResetFilter" when `isClear` is true and "ApplyCorrFilter" otherwise. On success it
	 * reloads, which fires the reload handler that updates the toolbar.
	 */
	private void filterAction(boolean isClear) {
		StimateCommonRpc.Async.sendCommand(
				new RpcRequest(module,
						isClear ? "ResetFilter" : "ApplyCorrFilter")
								.addParameter("SectionID", sectionId),
				new BaseAsyncCallback<Void>() {
					@Override
					protected void success(Void result) {
						recordSetControl.reload();
					}
				});
	}

	private BaseStimateFilterPanel createFilterPanel(SimpleStimateFilterPanel.FilterHandler filterHandler) {
		// The properties grid is also stored in `propertiesGrid` so that the reload handler can
		// clear its values.
		return new BaseStimateFilterPanel<>(filterHandler, null, propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(
				PropertyGridHelper.createPropertyStore(), disabledStyle) {
			@Override
			protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id,
					String text, Integer checkState, Integer listIndex, boolean textChanged,
					String module) {
				// Every property change is sent with "GroupID" 0, matching the group that
				// `loadPropertyStore` requests.
				return super.createSetPropertyRequest(fp, id, text, checkState, listIndex,
						textChanged, module).addParameter("GroupID", "0");
			}

			@Override
			protected void loadPropertyStore(
					BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid,
					final AsyncCallback<Void> callback) {
				// Filter parameters are fetched with "NeedRefresh" 1 for group 0 of this section.
				RpcRequest request = new RpcRequest(OperationView.this.module, "GetFilterParams");
				request.addParameter("GroupID", 0);
				request.addParameter("SectionID", OperationView.this.sectionId);
				request.addParameter("NeedRefresh", 1);
				StimateCommonRpc.Async.getParamsMetadata(request,
						new BaseAsyncCallback<ParamsMetadata>() {

							@Override
							protected void success(ParamsMetadata result) {
								// The path is stored before the store is filled, and `callback` is
								// told of completion only after the items are in place.
								path = result.getPath();
								PropertyGridHelper.fillProperyStore(propertiesGrid,
										result.getItems(), true);
								callback.onSuccess(null);
							}
				});
			}
		}, true);

	}

	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		return selectableView = new SelectableViewGridCard() {
			@Override
			public Widget asWidget() {
				return OperationView.this;
			}

			@Override
			public void setMainHasSupportSelection(HasSupportSelection<Record> supportSelection) {
				super.setMainHasSupportSelection(supportSelection);
				String recordId = dialogMetadata.asString("ObjRef");
				if (recordId != null) {
					// This dereferences `recordSetControl`, which exists only after
					// `onMetadataLoaded`. That method makes this call once the control has been
					// created.
					recordSetControl.selectById(recordId);
				}
			}
		};
	}

}
