/*
 * Shows server-backed records in an editable GXT tree grid. Loading, saving, deleting, searching
 * and column filtering are handed to a RecordSetViewSupport, which owns the TreeStore that the
 * grid displays. The constructor builds the parts in a fixed order: plugin columns, the grid, the
 * selection model, inline editing, one editor per editable column, and a TreeLoader whose loads go
 * through the support. A field edit arrives as a StateValueChangedEvent, is stored with addChange
 * and then committed. Moving the selection commits the pending records first and defers the move
 * through selectAfterCommitChanges. The default actions are shown or enabled from three things:
 * the store's modified records, newRecordId and the editable flag.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.grid.editing.GridInlineEditing;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.selection.CellSelection;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.events.BufferedDataDrewEvent;
import ru.ralvotec.abi.common.gwt.client.events.SortChangedEvent;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.ColorDelphiUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiFilesUploader;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGridInlineEditing;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.BufferedAbiGridView2;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CheckBoxPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.FixedColumnConfigGridPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.GridRowStatusCellPlugin;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.NotSelectableColumnConfig;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadataChange;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.RecordValueToStateConverter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.AfterUpdateRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.BeforeStateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DataLoadedAndDrewEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.EditableStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FastSearchEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.RecordSetGridChangeRecordEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DefaultColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.RecordSetField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.html5.Files;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.shared.util.Lists;

public class RecordSetGrid extends CompositeGrid<Record> implements RecordSetView,
		RecordSetGridChangeRecordEvent.HasRecordSetGridChangeRecordEventHandlers,
		StateValueChangedEvent.StateValueChangedEventHandler {

	/**
	 * A cell is editable only when the record does not lock it and its column metadata is
	 * editable. The constructor installs this checker, and setEditCellChecker can replace it. It
	 * is consulted twice: before inline editing starts and before a field changes its state value.
	 */
	public static final RecordSetView.EditCellChecker DEFAULT_EDIT_CELL_CHECKER = new RecordSetView.EditCellChecker() {
		@Override
		public boolean isEditable(Record record, ColumnMetadata metadata) {
			return !RecordUtils.isLockedCell(record, metadata) && metadata.isEditable();
		}
	};
	protected static final RecordSetGridMessages MESSAGES = RecordSetGridMessages.INSTANCE;

	protected static final String ADDITITIONAL_MENU_DATA_KEY = "ADDITITIONAL_MENU_ID";
	/**
	 * Replaced by reconfigureColumns. applyColumnMetadataChanges changes its column array in place
	 * instead.
	 */
	private GridMetadata metadata;
	/**
	 * Typed copy of the model passed to setSelectionModel, which casts it, so any model installed
	 * there must be a CellSelectionModel.
	 */
	private CellSelectionModel<Record> selectionModel;

	/**
	 * Same store the grid is built on and that the support loads into, so changes made by the
	 * support show up in the grid directly.
	 */
	private TreeStore<Record> treeStore;
	private TreeLoader<Record> treeLoader;

	private GridRowStatusCellPlugin<Record> gridRowStatusCellPlugin;
	private IconsPlugin iconsPlugin;
	private CheckBoxPlugin<Record> checkBoxPlugin;

	/**
	 * When true, each successful load selects column 0 of the first root row, provided the store
	 * has roots and the grid has columns.
	 */
	private boolean selectFirstCell = false;

	private LoadableAbiMenu loadableAbiMenu;
	protected CheckMenuItem readOnlyMenuItem;
	private ColumnConfigsFactory columnConfigsFactory;
	/**
	 * Id of a record to select once the next load succeeds. select(String) sets it when the id is
	 * not yet in the store, and handleToolButtonAction sets it before reloading. The loader's
	 * success handler consumes it and clears it.
	 */
	private String selectAfterLoad;

	protected RecordSetViewSupport recordSetViewSupport;
	/**
	 * When true, a created record is tracked in newRecordId as unsaved and a createNewRecord event
	 * is fired. When false, only a saveNewRecord event is fired and no new-record tracking starts.
	 */
	private boolean usePrepareRecord = false;

	/**
	 * Registration of the one-shot expand handler added by expandAndRunnuble; it is removed and
	 * nulled after its runnable has run.
	 */
	private HandlerRegistration expandHandler;

	/**
	 * Key of a created record that has not been saved yet; isNewRecord is true exactly while this
	 * is non-null. It is cleared by a root load, by afterCommitChanges for a new record, and by
	 * removeNewRecord.
	 */
	protected String newRecordId = null;
	private boolean editable = true;
	/**
	 * One handler instance shared by every StimateField editor that initEditor wires up. It is
	 * assigned in the constructor before configurateEditors runs.
	 */
	private final FieldCompletedEditEvent.FieldCompletedEditEventHandler fieldCompletedEditEventHandler;
	/**
	 * Non-null only when a buffered view was installed. The loader uses this to decide whether to
	 * fire DataLoadedAndDrewEvent itself or leave it to the view.
	 */
	private BufferedDataDrewEvent.BufferedDataDrewEventHandler bufferedDataDrewEventHandler;

	/**
	 * Id of the row the user tried to select while another row still had unsaved changes.
	 * afterCommitChanges selects it once the save succeeds and clears it.
	 */
	private String selectAfterCommitChanges;
	/**
	 * May be null. getColStyle then creates a default decorator on first use.
	 */
	private RecordCellDecorator cellDecorator;

	protected ActionsList actions;
	/**
	 * True only while actions come from createDefaultActions. setActions clears it, after which
	 * updateDefaultActions leaves the actions alone.
	 */
	private boolean isDefaultActions;
	private boolean canCreateRecords = true;

	private RecordSetView.EditCellChecker editCellChecker;

	private ColumnFilterComponent columnFilterComponent;

	/**
	 * Uses all record fields, no plugin columns and the default column factory, through the
	 * constructor chain.
	 */
	public RecordSetGrid(GridMetadata metadata, RecordSetRpc rpc) {
		this(metadata, rpc, null, false, false, null);
	}

	/**
	 * Passes icons off and the check-box plugin on, with the default column factory.
	 */
	public RecordSetGrid(GridMetadata metadata, RecordSetRpc rpc, String[] fields,
			boolean enableRowStatusCellPlugin) {
		this(metadata, rpc, fields, enableRowStatusCellPlugin, false, true, null);
	}

	public RecordSetGrid(GridMetadata metadata, RecordSetRpc rpc, String[] fields,
			boolean enableRowStatusCellPlugin,
			boolean enabledIconsPlugin, ColumnConfigsFactory columnConfigsFactory) {
		this(metadata, rpc, fields, enableRowStatusCellPlugin, enabledIconsPlugin, false, columnConfigsFactory);
	}

	public RecordSetGrid(GridMetadata metadata, RecordSetRpc rpc, String[] fields,
			boolean enableRowStatusCellPlugin,
			boolean enabledIconsPlugin, boolean enableCheckBoxPlugin, ColumnConfigsFactory columnConfigsFactory) {
		// Computes the record field list from metadata and fields once for the store's creation
		// and once for the support. A null factory becomes DefaultColumnConfigsFactory.
		this(new RecordSetViewSupport(
				RecordSetViewSupport.createTreeStore(RecordUtils.getRecordFields(metadata, fields)),
				rpc, metadata, RecordUtils.getRecordFields(metadata, fields)),
				null, metadata, columnConfigsFactory == null ? new DefaultColumnConfigsFactory() : columnConfigsFactory,
				enableRowStatusCellPlugin, enabledIconsPlugin, enableCheckBoxPlugin);
	}

	/**
	 * Order matters. The plugin fields must be set before createGrid, because createColumnModel
	 * reads them. The selection model and inline editing must exist before the handlers that use
	 * them are added. fieldCompletedEditEventHandler must be assigned before configurateEditors
	 * wires it into the editors.
	 */
	public RecordSetGrid(RecordSetViewSupport recordSetViewSupport, ModelLoader<Record> modelLoader,
			GridMetadata gridMetadata, ColumnConfigsFactory columnConfigsFactory,
			boolean enableRowStatusCellPlugin, boolean enabledIconsPlugin, boolean enableCheckBoxPlugin) {

		this.columnConfigsFactory = columnConfigsFactory;
		this.recordSetViewSupport = recordSetViewSupport;
		metadata = gridMetadata;
		treeStore = recordSetViewSupport.getTreeStore();
		editCellChecker = DEFAULT_EDIT_CELL_CHECKER;
		if (enableRowStatusCellPlugin) {
			gridRowStatusCellPlugin = new GridRowStatusCellPlugin<>();
		}
		if (enabledIconsPlugin) {
			iconsPlugin = new IconsPlugin();
		}
		if (enableCheckBoxPlugin) {
			setCheckBoxPlugin(new CheckBoxPlugin<Record>());
		}
		setGrid(createGrid(treeStore, metadata, recordSetViewSupport.getRecordFields()));

		// With a model loader, a buffered view replaces the default one and reports each buffered
		// draw as a DataLoadedAndDrewEvent.
		if (modelLoader != null) {
			BufferedAbiGridView2<Record> bv = new BufferedAbiGridView2<>(modelLoader,
					asAbiGrid().getAppearance());
			asAbiGrid().setView(bv);
			bv.addBufferedDataDrewEventHandler(bufferedDataDrewEventHandler = event -> {
				fireEvent(new DataLoadedAndDrewEvent());
			});
		}

		// Header sorting is done on the server: the sort state becomes a field list, then
		// doServerSort clears the column filters and reloads.
		getGrid().addHandler((SortChangedEvent.SortChangedEventHandler) event -> {
			doServerSort(ColumnMetadataUtils.getSortedFields(event.getSortState(),
					metadata.getColumns()), true);
		}, SortChangedEvent.getType());

		setTreeColumn(findTreeColumn(getColumnModel()));
		setTreeIconsVisible(false);
		setSelectionModel(createSelectionModel());

		// Editing must be installed here, because the handlers below and configurateEditors read
		// getGridEditing.
		asAbiGrid().setGridEditing(new AbiGridInlineEditing(this));
		setViewConfig();
		
		// Vetoes a field's value change when the checker rejects the cell. Only
		// StimateColumnConfig columns are checked; other columns pass.
		asAbiGrid().addHandler(
				(BeforeStateValueChangedEvent.BeforeStateValueChangedEventHandler) e -> {

						ColumnMetadata columnMetadata = (ColumnMetadata) e.getMetadata();
						Record record = (Record) e.getModel();
						ColumnConfig<?, ?> cc = asAbiGrid().getColumnModel().findColumnConfig(columnMetadata.getId());
						if (cc instanceof StimateColumnConfig && editCellChecker != null) {
							e.setCancelled(
										!editCellChecker.isEditable(record, ((StimateColumnConfig) cc).getMetadata()));

						}
				}, BeforeStateValueChangedEvent.TYPE);
		// When an edit finishes on a row, all pending changes are saved if the field asks for a
		// save. Otherwise only that record is reloaded from the server.
		fieldCompletedEditEventHandler = event -> {
						if (event.getModel() != null) {
							if (event.isNeedSave()) {
								commitChanges();
							} else {
								updateRecord(((Record) event.getModel()).getRecordId());
							}
						}
				};
				
		asAbiGrid().addHandler((StateValueChangedEvent.StateValueChangedEventHandler) this, StateValueChangedEvent.TYPE);
		GridInlineEditing<Record> editing = asAbiGrid().getGridEditing();
		// Cancels the start of an edit when the checker rejects the cell. Otherwise it passes the
		// row's record to the column editor's cell, so the editor knows which record it is
		// editing.
		editing.addBeforeStartEditHandler(e -> {
						Grid.GridCell cell = e.getEditCell();
						if (cell != null) {
							Record record = asAbiGrid().getStore().get(e.getEditCell().getRow());
							ColumnConfig<Record, ?> cc = e.getSource().getEditableGrid().getColumnModel().getColumn(cell.getCol());
							if(cc instanceof StimateColumnConfig && editCellChecker != null) {
								e.setCancelled(!editCellChecker.isEditable(record, ((StimateColumnConfig)cc).getMetadata()));
							}
							if(!e.isCancelled()) {
								((RecordSetField) (Object) editing.getEditor(cc)).getCell().setRecord(record);
							}
						}
				});

		// Text typed over a StimateColumnConfig column searches that field on the server. If the
		// text is unchanged, the selected record id is passed as the starting point; if it
		// changed, null is passed. A found record is selected in the searched column. Over other
		// columns the grid only takes focus back.
		getGrid().addHandler((FastSearchEvent.FastSearchEventHandler) event -> {
					if (event.getColumnConfig() instanceof StimateColumnConfig) {
						String fieldname = ((StimateColumnConfig) event.getColumnConfig()).getFieldName();
						recordSetViewSupport.fastSearchRecord(
								fieldname,
								event.getText(),
								event.isTextChanged() ? null : getSelectedRecordId(), new BaseAsyncCallback<Record>() {
									@Override
									protected void success(Record result) {
										if (result != null) {
											selectRecord(result, getColumnModel().indexOf(event.getColumnConfig()));
										}
									}
								});

					} else {
						getGrid().focus();
					}
				}, FastSearchEvent.TYPE);
				
		configurateEditors(editing);
		// The loader gets a null proxy. loadData is overridden so every load, root or child, goes
		// through the support.
		treeLoader = new TreeLoader<Record>(null) {
			@Override
			public boolean hasChildren(Record parent) {
				// A parent counts as having children if it is not marked leaf or already holds
				// items.
				return (!parent.isLeaf() || (!Lists.isNullOrEmpty(parent.getItems())));
			}

			@Override
			protected void loadData(Record parent, Callback<List<Record>, Throwable> callback) {
				Mask.mask(asAbiGrid(), "Загрузка данных...");
				// A null parent means a root load, and a root load drops the new-record tracking.
				if (parent == null) {
					newRecordId = null;
				}

				recordSetViewSupport.loadChilds(parent, new BaseAsyncCallback<Void>(asAbiGrid()) {
					@Override
					public void success(Void result) {
						// Example: selectAfterLoad "42" found in the store selects that row at
						// column 0. If it is not found and selectFirstCell is set, the first root
						// row is selected after a deferral, once the rows are drawn. Either way
						// the pending id is cleared.
						if (selectAfterLoad != null) {
							Record rec = treeStore.findModelWithKey(selectAfterLoad);
							if (rec != null) {
								selectRecord(rec, 0);
							} else if (selectFirstCell && treeStore.getRootCount() > 0
									&& RecordSetGrid.this.getGrid().getColumnModel().getColumnCount() > 0) {

								Scheduler.get().scheduleDeferred(
										() -> selectRecord(treeStore.getFirstChild(null), 0));
							}
							selectAfterLoad = null;
						} else if (selectFirstCell && treeStore.getRootCount() > 0 && RecordSetGrid.this
								.getGrid().getColumnModel().getColumnCount() > 0) {
							Scheduler.get().scheduleDeferred(
									() -> selectRecord(treeStore.getFirstChild(null), 0));
						}
						// Fires here when there is no buffered view, or when the store has no
						// roots, so listeners still get one event per load.
						if (bufferedDataDrewEventHandler == null || treeStore.getRootCount() == 0) {
							RecordSetGrid.this.fireEvent(new DataLoadedAndDrewEvent());
						}
					}

					@Override
					public void failure(Throwable caught) {
						// The base failure handling runs first, then the loader's callback gets
						// the error.
						super.failure(caught);
						callback.onFailure(caught);
					}
				});
			}
		};

		setTreeLoader(treeLoader);

		// The initial load asks for a refresh. Sort and filter changes turn the flag off again.
		recordSetViewSupport.getConfig().setCallRefresh(true);

		// Any change to a store record recomputes the default actions' visibility and enabled
		// state.
		treeStore.addStoreRecordChangeHandler(e -> updateDefaultActions());

		// Shows the default sort on the headers without firing a sort event. The config gets the
		// same fields, or an empty string when none are set.
		if (!Strings.isNullOrEmpty(metadata.getDefaultSortFields())) {
			asAbiGrid().setSortState(
					ColumnMetadataUtils.getSortState(metadata.getDefaultSortFields(), metadata.getColumns()),
					false);
		}
		recordSetViewSupport.getConfig()
				.setSortFields(metadata.getDefaultSortFields() == null ? "" : metadata.getDefaultSortFields());

		createContextMenu();
		initPlugins();
		// Filter values for a column are fetched through the support. The config starts with the
		// component's current selections. Every later change reloads with the new filters and no
		// refresh.
		if (recordSetViewSupport.isFilterSupported()) {
			columnFilterComponent = new ColumnFilterComponent();
			columnFilterComponent.setLoader((fieldName, asyncCallback) -> {
						recordSetViewSupport.getFilterValues(fieldName, asyncCallback);
					});

			recordSetViewSupport.getConfig().setColumnFilters(columnFilterComponent.getSelectedValuesAllColumns());
			columnFilterComponent.addColumFiltersChangedEventHandler(e -> {
						recordSetViewSupport.getConfig().setCallRefresh(false);
						recordSetViewSupport.getConfig().setColumnFilters(e.getFilters());
						treeLoader.load();
					});

			asAbiGrid()
					.addHeaderFilterClickEventHandler((e) -> {
									// The clicked header's column is treated as a
									// StimateColumnConfig, and its field name picks the values to
									// show in the popup placed under the header.
									columnFilterComponent.initAndShow(
											((StimateColumnConfig) (Object) asAbiGrid().getColumnModel().getColumn(
													e.getColumn())).getFieldName(), e.getColumnHead());
							});
		}

		if (Files.isSupported()) {
			if (metadata.isCanAttachFiles()) {
			}
		}

		// Rows already in the support's store when the grid is built are copied into the grid's
		// own store.
		if (treeStore.getRootItems().size() != 0) {
			asAbiGrid().getStore().addAll(treeStore.getRootItems());
		}
	}

	/**
	 * Removes all editors, then adds one per metadata column. The constructor and both
	 * reconfiguration methods use it after the column model changes.
	 */
	private void configurateEditors(GridInlineEditing<Record> editing) {
		editing.clearEditors();
		for (ColumnMetadata columnMetadata : metadata.getColumns()) {
			initEditor(columnMetadata);
		}
	}
	
	/**
	 * An editable column gets an editor from the factory. A StimateField editor is also wired to
	 * the shared completion handler, to the save-before-script hook and to this grid's
	 * state-change handler. A column that is not editable has its editor removed.
	 */
	public void initEditor(ColumnMetadata columnMetadata) {
	    ColumnConfig<Record, RecordValue> columnConfig =
	        (ColumnConfig) getColumnModel().findColumnConfig(columnMetadata.getId());
	    GridEditor editor = null;
	    if (columnMetadata.isEditable()) {
	      editor = columnConfigsFactory.createGridEditing(columnConfig, columnMetadata);
	      if (editor.getField() instanceof StimateField) {
	        StimateField sf = (StimateField) editor.getField();
	        sf.getCell().addFieldCompletedEditEventHandler(
	            fieldCompletedEditEventHandler);
	        sf.getCell().setBeforeAblScriptExecute(beforeAblScriptExecute);
	        sf.addStateValueChangedEventHandler(this);
	      }
	      asAbiGrid().getGridEditing().addEditor(columnConfig, editor.getConverter(), editor.getField());
	    } else {
	      asAbiGrid().getGridEditing().removeEditor(columnConfig);
	    }

	}
	
	  // saves the record before the field's script runs
	  private final StimateFieldCell.BeforeAblScriptExecute beforeAblScriptExecute = (model, callback) -> {
			Record record = (Record) model;
			// The script is told to continue only after the record has been saved. A failed save
			// is passed to the script callback as its failure.
			recordSetViewSupport.saveChangesRecord(record, new BaseAsyncCallback<Record>() {
				@Override
				protected void success(Record result) {
					callback.onSuccess(null);
				}

				@Override
				protected void failure(Throwable caught) {
					callback.onFailure(caught);
				}
			});
    };

	/**
	 * A server sort also clears the column filters in the config, then reloads from the root.
	 */
	private void doServerSort(String sortFields, boolean callReload) {
		recordSetViewSupport.getConfig().setCallRefresh(false);
		recordSetViewSupport.getConfig().setColumnFilters(null);
		recordSetViewSupport.getConfig().setSortFields(sortFields);
		treeLoader.load();
	}

	private void initAttachFilesSupport() {
		AbiFilesUploader filesUploader = AbiFilesUploader.attach(this);

		filesUploader.addUploadCompleteEventHandler((event) -> {
					onFilesUploaded(event.getFiles());
				});
	}

	protected void onFilesUploaded(List<DeferredFileInfo> files) {
	}

	/**
	 * Supplies CSS class names for cells and rows from the record data and the grid metadata.
	 */
	private void setViewConfig() {
		getView().setViewConfig(new GridViewConfig<Record>() {
			@Override
			public String getColStyle(Record model, ValueProvider<? super Record, ?> valueProvider, int rowIndex,
					int colIndex) {

				// Fixed plugin columns and records that are not loaded yet get no cell style.
				if (getColumnModel()
						.getColumn(colIndex) instanceof FixedColumnConfigGridPlugin) {
					return "";
				}

				if (!model.isLoaded()) {
					return "";
				}

				if (cellDecorator == null) {
					cellDecorator = new RecordCellDecorator() {
					};
				}
				// The decorator gets the column metadata whose id matches the column's path.
				return cellDecorator.getCellStyle(model, ColumnMetadataUtils.getColumnMetadataById(
						metadata.getColumns(),
						getGrid().getColumnModel().getColumn(colIndex).getPath()), null);
			}

			@Override
			public String getRowStyle(Record model, int rowIndex) {
				// Example: with a color field holding a non-empty value and a style field, the
				// result is the injected color class plus a space, then the text style plus a
				// space. Empty fields add nothing.
				StringBuilder result = new StringBuilder("");
				if (!Strings.isNullOrEmpty(metadata.getColorField())) {
					String color = model.getText(metadata.getColorField());
					if (!Strings.isNullOrEmpty(color)) {
						result.append(StyleUtils.injectColorStyle(ColorDelphiUtils.getHexColor(color)) + " ");
					}
				}

				if (!Strings.isNullOrEmpty(metadata.getStyleField())) {
					result.append(GridUtils.getTextStyle(model.getText(metadata.getStyleField())) + " ");
				}

				return result.toString();
			}
		});
	}

	/**
	 * Attaches the plugins to the finished grid. The row-status plugin also needs the editing
	 * instance.
	 */
	protected void initPlugins() {
		if (gridRowStatusCellPlugin != null) {
			gridRowStatusCellPlugin.initPlugin(asAbiGrid());
			gridRowStatusCellPlugin.setGridEditing(asAbiGrid().getGridEditing());
		}
		if (iconsPlugin != null) {
			iconsPlugin.initPlugin(asAbiGrid());
		}
		if (checkBoxPlugin != null) {
			checkBoxPlugin.initPlugin(asAbiGrid());
		}
	}

	/**
	 * Column order is icons, row status, check box, then the factory's data columns. The
	 * last-fixed marker goes on the row-status column when present, otherwise on the icons column.
	 * Example: both plugins give icons, then status marked last-fixed; icons alone gives icons
	 * marked.
	 */
	protected ColumnModel<Record> createColumnModel(ColumnMetadata[] columnsMetadata,
			String[] recordFields) {
		List<ColumnConfig<Record, ?>> columns = new ArrayList<>();

		if (iconsPlugin != null) {
			columns.add(iconsPlugin);
			if (gridRowStatusCellPlugin == null) {
				iconsPlugin.setLastFixedColumn();
			}
		}

		if (gridRowStatusCellPlugin != null) {
			columns.add(gridRowStatusCellPlugin);
			gridRowStatusCellPlugin.setLastFixedColumn();
		}

		if (checkBoxPlugin != null) {
			columns.add(checkBoxPlugin);
		}


		columns.addAll(columnConfigsFactory.createColumnConfigs(columnsMetadata));
		ColumnModel<Record> cm = new AbiColumnModel(columns);

		// Hiding or showing a column during an edit cancels that edit.
		cm.addColumnHiddenChangeHandler(event -> {
				if (asAbiGrid().getGridEditing().isEditing()) {
					asAbiGrid().getGridEditing().cancelEditing();
				}
		});
		
		// Column groups are set up from the metadata after the full column list is built.
		GridUtils.setupColumnGroups(cm, columnsMetadata);
		return cm;
	}

	/**
	 * Only tree metadata gets a tree column. The metadata's tree column is preferred if it is in
	 * the model. Otherwise the first visible column that is not a NotSelectableColumnConfig is
	 * used. A flat grid gets null.
	 */
	private ColumnConfig<Record, ?> findTreeColumn(ColumnModel<Record> columnModel) {
		if (metadata.isTree()) {
			List<ColumnMetadata> columnMetadatas = ColumnMetadataUtils.getColumnsMetadata(
					metadata.getColumns(), metadata.getTreeColumn());
			if (!columnMetadatas.isEmpty()) {
				ColumnConfig<Record, ?> column = columnModel.findColumnConfig(
						columnMetadatas.get(0).getId());
				if (column != null) {
					return column;
				}
			}
			for (ColumnConfig<Record, ?> columnConfig : columnModel.getColumns()) {
				if (columnConfig instanceof NotSelectableColumnConfig || columnConfig.isHidden()) {
					continue;
				}
				return columnConfig;
			}
		}
		return null;
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own field
	 * initializers have run.
	 */
	protected AbiGrid<Record> createGrid(TreeStore<Record> treeStore, GridMetadata metadata,
			String[] recordFields) {
		return new AbiGrid<Record>(
				treeStore, createColumnModel(metadata.getColumns(), recordFields));
	}

	/**
	 * Selects one cell at a time. getSelectedItem and getSelectedItems then refer to that cell's
	 * row.
	 */
	protected CellSelectionModel<Record> createSelectionModel() {
		AbiMultiCellSelectionModel<Record> sm = new AbiMultiCellSelectionModel<Record>();
		sm.setSelectionMode(Style.SelectionMode.SINGLE);
		return sm;
	}

	/**
	 * Delete always asks for confirmation. Reject asks only when it is triggered by its Esc
	 * hotkey. The hotkeys listen on the grid.
	 */
	private void createDefaultActions() {
		actions = ActionsBuilder.create()
				.action("create", this::createRecord).hint(MESSAGES.insertRecord())
				.icon(CommonResources.$.actionCreate()).hotkey("Insert")
				.action("createChild", this::createChildRecord).hint(MESSAGES.insertChildRecord())
				.action("save", ctx -> commitChanges()).hint(MESSAGES.applyChanges())
				.icon(CommonResources.$.actionSave()).hotkey("Ctrl+S")
				.action("delete", () -> {
					delete(true);
				}).hint(MESSAGES.deleteRecord())
				.icon(CommonResources.$.actionRemove()).hotkey("Ctrl+Delete")
				.action("rejectChanges", ctx -> rejectChanges(ctx.isHotkey())).hint(MESSAGES.rejectChanges())
				.icon(DefaultResources.INSTANCE.iconCancel()).hotkey("Esc")
				.buildActionsList();

		actions.setKeyboardEventsTargets(getGrid());
		isDefaultActions = true;
		// Each time the menu opens, the action states are recomputed and the cached menu size is
		// cleared, because item visibility may have changed.
		loadableAbiMenu.addShowHandler(e -> {
			updateDefaultActions();
			loadableAbiMenu.clearSizeCache();
		});
	}

	/**
	 * The menu must exist before createDefaultActions adds its show handler, and the actions must
	 * exist before rebuildContextMenu looks them up.
	 */
	private void createContextMenu() {
		loadableAbiMenu = new LoadableAbiMenu();
		loadableAbiMenu.ensureDebugId("recordSetGridContextMenu");

		readOnlyMenuItem = new CheckMenuItem(MESSAGES.readOnlyMode());
		// Switching the read-only mode first drops pending changes without confirmation. A checked
		// item means the grid is not editable.
		readOnlyMenuItem.addSelectionHandler(event -> {
			rejectChanges(false);
			setEditable(!readOnlyMenuItem.isChecked());
		});

		createDefaultActions();

		rebuildContextMenu();

		setContextMenu(loadableAbiMenu);
	}

	/**
	 * Fills the menu from the current action list by id, in this order: save, reject, create,
	 * createChild (tree only), delete, then a separator and the read-only item.
	 */
	public void rebuildContextMenu() {
		loadableAbiMenu.clear();
		actions.get("save").addTo(loadableAbiMenu);
		actions.get("rejectChanges").addTo(loadableAbiMenu);
		actions.get("create").addTo(loadableAbiMenu);
		if (metadata.isTree()) {
			actions.get("createChild").addTo(loadableAbiMenu);
		}
		actions.get("delete").addTo(loadableAbiMenu);

		loadableAbiMenu.add(new SeparatorMenuItem());
		loadableAbiMenu.add(readOnlyMenuItem);
	}

	/**
	 * With pending changes only save and reject are shown; without them only create, createChild
	 * and delete are. Example: one modified record on an editable grid shows an enabled save and
	 * hides delete. Deleting also needs an active record and canDeleteRecords to accept the
	 * selection.
	 */
	private void updateDefaultActions() {
		if (!isDefaultActions) {
			return;
		}
		boolean recordNotNull = getActiveRecord() != null;
		boolean hasChanges = treeStore.getModifiedRecords().size() > 0
				|| isNewRecord();

		actions.get("save").setVisible(hasChanges);
		actions.get("rejectChanges").setVisible(hasChanges);
		actions.get("create").setVisible(!hasChanges);
		actions.get("createChild").setVisible(!hasChanges && metadata.isTree());
		actions.get("delete").setVisible(!hasChanges);

		actions.get("save").setEnabled(editable);
		actions.get("rejectChanges").setEnabled(editable);
		actions.get("create").setEnabled(editable && canCreateRecords);
		actions.get("createChild").setEnabled(editable && canCreateRecords && recordNotNull
				&& enabledInsertChildMenuItem(getActiveRecord()));
		actions.get("delete").setEnabled(editable && recordNotNull && canDeleteRecords(getSelectedRecords()));
	}

	/**
	 * Returning false keeps createChild disabled in this class.
	 */
	protected boolean enabledInsertChildMenuItem(Record record) {
		return false;
	}

	public void updateRecord(String recordId) {
		updateRecord(recordId, false);
	}

	/**
	 * An unknown id does nothing. Otherwise any active edit is cancelled, the record is reloaded
	 * from the server, and AfterUpdateRecordEvent fires whether the reload succeeds or fails.
	 */
	public void updateRecord(final String recordId, final boolean silently) {
		Record record = treeStore.findModelWithKey(recordId);
		if (record == null) {
			return;
		}

		if (asAbiGrid().getGridEditing().isEditing()) {
			asAbiGrid().getGridEditing().cancelEditing();
		}
		Mask.mask(getGrid(), "Обновление данных");
		recordSetViewSupport.reloadRecord(record, new BaseAsyncCallback<Void>(getGrid()) {
			@Override
			protected void onAny(Void result, Throwable caught) {
				fireEvent(new AfterUpdateRecordEvent(recordId));
			}
		});
	}

	@Override
	public void select(final String id) {
		Record record = treeStore.findModelWithKey(id);
		if (record != null) {
			selectRecord(record, 0);
		} else {
			selectAfterLoad = id;
		}
	}

	/**
	 * The support returns the record to select after the delete. When it returns null, the
	 * selection is cleared only for models that are not AbiMultiCellSelectionModel. On success a
	 * deleteRecord event fires and the mask is removed; a failure force-removes the mask.
	 */
	protected void deleteRecordsInternal(final List<Record> records) {
		Mask.mask(getGrid(), MESSAGES.loadingData());
		recordSetViewSupport.deleteRecords(records, new BaseAsyncCallback<Record>() {
			@Override
			protected void success(Record result) {
				if (result != null) {
					selectRecord(result, 0);
				} else {
					if (!(selectionModel instanceof AbiMultiCellSelectionModel))
					{
						selectionModel.deselectAll();
					}
				}
				fireEvent(new RecordSetGridChangeRecordEvent(
						RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventType.deleteRecord));
				Mask.unmask(getGrid());
			}

			@Override
			protected void failure(Throwable caught) {
				Mask.forceUnmask(getGrid());
			}
		});
	}

	/**
	 * Unknown ids are ignored. The record is saved only when addChange reports that the value
	 * changed.
	 */
	public void injectData(String recordId, String attribute, RecordValue recordValue) {
		Record model = treeStore.findModelWithKey(recordId);
		if (model != null) {
			if (recordSetViewSupport.addChange(model, attribute, recordValue)) {
				commitChanges(model);
			}
		}
	}

	/**
	 * The new-record flag is read before saving and passed on to afterCommitChanges. If the saved
	 * record's parent is collapsed, it is expanded first, so the row is in the grid's store when
	 * it gets selected.
	 */
	public void commitChanges(Record record) {
		final boolean wasNewRecord = record.isNewRecord();
		asAbiGrid().mask(MESSAGES.loadingData());

		recordSetViewSupport.saveChangesRecord(record, new BaseAsyncCallback<Record>() {
			@Override
			protected void success(Record result) {
				Record parent = recordSetViewSupport.getTreeStore().getParent(result);
				if (parent != null && !asAbiGrid().isExpanded(parent)) {
					expandAndRunnuble(parent, () -> afterCommitChanges(wasNewRecord, result));
				} else {
					afterCommitChanges(wasNewRecord, result);
				}

			}

			@Override
			protected void onAny(Record result, Throwable caught) {
				asAbiGrid().unmask();
			}
		});
	}

	/**
	 * Example: the user clicked row B while row A had changes. A is saved and B is selected; if B
	 * is gone, the saved A is selected. AfterUpdateRecordEvent always fires. A saved new record
	 * also clears newRecordId and fires saveNewRecord.
	 */
	private void afterCommitChanges(boolean wasNewRecord, final Record resultedRecord) {
		Record selectionRecord = null;
		if (selectAfterCommitChanges != null) {
			selectionRecord = recordSetViewSupport.getTreeStore().findModelWithKey(selectAfterCommitChanges);
			selectAfterCommitChanges = null;
		}
		// otherwise select the saved record
		if (selectionRecord == null) {
			selectionRecord = recordSetViewSupport.getTreeStore().findModel(resultedRecord);
		}
		select(selectionRecord);

		fireEvent(new AfterUpdateRecordEvent(resultedRecord.getRecordId()));
		if (wasNewRecord) {
			newRecordId = null;
			fireEvent(new RecordSetGridChangeRecordEvent(
					RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventType.saveNewRecord));
		}
	}

	@Override
	public void commitChanges() {
		if (treeStore.getModifiedRecords().size() == 0 && newRecordId != null) {
			Record newRecord = treeStore.findModelWithKey(newRecordId);
			if (treeStore.getModifiedRecords().size() == 0 && newRecord != null) {
				commitChanges(newRecord);
			}
		} else {
			for (Store.Record storeRecord : treeStore.getModifiedRecords()) {
				commitChanges((Record) storeRecord.getModel());
			}
		}
	}

	/**
	 * The sibling is looked up before the new record is removed from the tree. Afterwards it is
	 * selected, if there is one.
	 */
	private void rejectChangesInternal() {
		if (asAbiGrid().getGridEditing().isEditing()) {
			asAbiGrid().getGridEditing().cancelEditing();
		}

		treeStore.rejectChanges();
		if (newRecordId != null) {
			Record newRecord = treeStore.findModelWithKey(newRecordId);
			Record siblingRecord = recordSetViewSupport.getSiblingAvailableRecord(newRecord);

			removeNewRecord(newRecord);

			if (siblingRecord != null) {
				selectRecord(siblingRecord, 0);
			}
		}
	}

	/**
	 * When the removed record was its parent's last child, the parent is marked as a leaf and
	 * updated, so it is redrawn without an expander.
	 */
	private void removeNewRecord(Record newRecord) {
		Record parentRecord = treeStore.getParent(newRecord);
		treeStore.remove(newRecord);
		newRecordId = null;
		if (parentRecord != null && treeStore.getChildCount(parentRecord) == 0) {
			parentRecord.setLeaf(true);
			treeStore.update(parentRecord);
		}

		fireEvent(new RecordSetGridChangeRecordEvent(
				RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventType.cancelNewRecord));
	}

	/**
	 * A record missing from the grid's visible store sits under a collapsed parent. Once the view
	 * is ready, that parent is expanded and the selection is retried. Otherwise the cell is
	 * selected by the record's index in the grid store.
	 */
	private void selectRecord(Record record, int col) {
		if (asAbiGrid().getStore().findModel(record) == null && asAbiGrid().isViewReady()) {
			// record in new parent
			expandAndRunnuble(treeStore.getParent(record), () -> selectRecord(record, col));
		} else {
			selectionModel.selectCell(asAbiGrid().getStore().indexOf(record), col);
		}

	}

	@Override
	public void rejectChanges(boolean withConfirm) {
		if (treeStore.getModifiedRecords().size() > 0 || isNewRecord()) {
			if (withConfirm) {
				Application.getWorkspace().confirm("Отмена изменений",
						"Вы действительно хотите отменить изменения?",
						() -> {
							rejectChangesInternal();
							getGrid().focus();
						},
						() -> getGrid().focus());
			} else {
				rejectChangesInternal();
			}
		}
	}

	public String[] getRecordFields() {
		return recordSetViewSupport.getRecordFields();
	}

	public boolean isEditing() {
		return asAbiGrid().getGridEditing().isEditing();
	}

	public boolean isSelectFirstCell() {
		return selectFirstCell;
	}

	public void setSelectFirstCell(boolean selectFirstCell) {
		this.selectFirstCell = selectFirstCell;
	}

	public boolean isNewRecord() {
		return newRecordId != null;
	}

	/**
	 * The id comes from the store's key provider, the same key used by findModelWithKey.
	 */
	public String getSelectedRecordId() {
		Record selectedRecord = selectionModel.getSelectedItem();
		return (selectedRecord != null) ? treeStore.getKeyProvider().getKey(selectedRecord) : null;
	}

	@Override
	public void setSelectionModel(GridSelectionModel<Record> sm) {
		super.setSelectionModel(sm);
		selectionModel = (CellSelectionModel<Record>) sm;

		selectionModel.addBeforeSelectionHandler(event -> {
			asAbiGrid().getGridEditing().completeEditing();

			if (treeStore.getModifiedRecords().size() == 0 && newRecordId != null) {
				Record newRecord = treeStore.findModelWithKey(newRecordId);
				if (event.getItem() != newRecord) {
					removeNewRecord(newRecord);
				}
			}

			for (Store.Record storeRecord : treeStore.getModifiedRecords()) {
				if (storeRecord.getModel() != event.getItem()) {
					commitChanges((Record) storeRecord.getModel());
					if (!event.isCanceled()) {
						event.cancel();
						selectAfterCommitChanges = event.getItem().getRecordId();
					}
				}
			}
		});
		selectionModel.addSelectionChangedHandler(event -> updateDefaultActions());
	}

	public IconsPlugin getIconsPlugin() {
		return iconsPlugin;
	}

	public IconsPlugin.ImageHintProvider getImageHintProvider() {
		return iconsPlugin != null ? iconsPlugin.getImageHintProvider() : null;
	}

	public void setImageHintProvider(IconsPlugin.ImageHintProvider imageHintProvider) {
		if (iconsPlugin != null) {
			iconsPlugin.setImageHintProvider(imageHintProvider);
		}
	}

	@Override
	public void setGrid(Grid<Record> grid) {
		super.setGrid(grid);
	}

	public CheckBoxPlugin<Record> getCheckBoxPlugin() {
		return checkBoxPlugin;
	}

	public void setCheckBoxPlugin(CheckBoxPlugin<Record> checkBoxPlugin) {
		this.checkBoxPlugin = checkBoxPlugin;
	}

	public RecordSetRpc getRpc() {
		return recordSetViewSupport.getRpc();
	}

	@Override
	public HandlerRegistration addRecordSetGridChangeRecordEventHandler(
			RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventHandler handler) {
		return addHandler(handler, RecordSetGridChangeRecordEvent.TYPE);
	}

	public ColumnConfigsFactory getColumnConfigsFactory() {
		return columnConfigsFactory;
	}

	/**
	 * A collapsed parent that is not a leaf is expanded before the record is created. The new
	 * record is placed next to the active record.
	 */
	protected void createNewRecord(final Record parent) {
		if (asAbiGrid().getGridEditing().isEditing()) {
			asAbiGrid().getGridEditing().cancelEditing();
		}

		Mask.mask(getGrid(), MESSAGES.insertRecord());

		if (parent != null) {
			if (!parent.isLeaf()) {
				if (asAbiGrid().isExpanded(parent)) {
					createNewRecordInternal(getActiveRecord(), parent);
				} else {
					expandAndRunnuble(parent, () -> createNewRecordInternal(getActiveRecord(), parent));
				}
			} else {
				createNewRecordInternal(getActiveRecord(), parent);
			}
		} else {
			createNewRecordInternal(getActiveRecord(), parent);
		}
	}

	/**
	 * The create call and the follow-up selection are deferred, so pending expansion and rendering
	 * are done first. A collapsed parent is expanded before the new row is selected and edited.
	 */
	protected void createNewRecordInternal(final Record sibling, final Record parent) {
		Scheduler.get().scheduleDeferred(
				() -> recordSetViewSupport.createRecord(sibling, parent, usePrepareRecord,
						new BaseAsyncCallback<Record>(getGrid()) {
							@Override
							protected void success(final Record result) {
								Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
									@Override
									public void execute() {
										if (parent != null && !asAbiGrid().isExpanded(parent)) {
											expandAndRunnuble(parent, new Runnable() {
												@Override
												public void run() {
													selectAndStartEdit(result);
												}
											});
										} else {
											selectAndStartEdit(result);
										}

									}
								});

								// Only prepared, unsaved records are tracked in newRecordId. A
								// record created without preparation counts as already saved.
								if (usePrepareRecord) {
									newRecordId = treeStore.getKeyProvider().getKey(result);
								}

								if (usePrepareRecord) {
									fireEvent(new RecordSetGridChangeRecordEvent(
											RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventType.createNewRecord));
								} else {
									fireEvent(new RecordSetGridChangeRecordEvent(
											RecordSetGridChangeRecordEvent.RecordSetGridChangeRecordEventType.saveNewRecord));
								}
							}
						}));
	}

	/**
	 * Edits the cell picked by selectRecord. If starting the edit throws, one retry follows after
	 * 500 ms, and a second failure is ignored.
	 */
	private void selectAndStartEdit(Record record) {
		selectRecord(record, 0);
		final CellSelection<Record> selectedCell = selectionModel.getSelectCell();
		if (selectedCell != null) {
			try {
				asAbiGrid().getGridEditing()
						.startEditing(new Grid.GridCell(selectedCell.getRow(), selectedCell.getCell()));
			} catch (final Exception e) {
				// retry once the grid has settled
				new DelayedTask() {

					@Override
					public void onExecute() {
						try {
							asAbiGrid().getGridEditing().startEditing(
									new Grid.GridCell(selectedCell.getRow(), selectedCell.getCell()));
						} catch (Exception e1) {
						}
					}
				}.delay(500);
			}
		}
	}

	/**
	 * Runs the action, deferred, after the given record's expand event, then removes the handler.
	 * A null record skips both the expansion and the action.
	 */
	private void expandAndRunnuble(Record expandedRecord, final Runnable runnable) {
		if (expandedRecord != null) {
			expandHandler = asAbiGrid().addExpandHandler(e -> {
					if (e.getItem().equals(expandedRecord)) {
						Scheduler.get().scheduleDeferred(() -> {
								runnable.run();
								if (expandHandler != null) {
									expandHandler.removeHandler();
									expandHandler = null;
								}
						});
					}
			});
			asAbiGrid().setExpanded(expandedRecord, true);
		}
	}

	public RecordSetViewSupport getRecordSetViewSupport() {
		return recordSetViewSupport;
	}

	/**
	 * Drops pending changes without confirmation and rebuilds columns, support config, tree column
	 * and editors from the new metadata. The previously active record is selected again, or the
	 * selection is cleared.
	 */
	public void reconfigureColumns(GridMetadata gridMetadata, String[] fields) {
		rejectChanges(false);
		Mask.mask(asAbiGrid(), "Настройка...");
		final Record lsr = getActiveRecord();
		metadata = gridMetadata;
		final ColumnModel<Record> cm = createColumnModel(metadata.getColumns(), recordSetViewSupport.getRecordFields());
		recordSetViewSupport.reconfigure(gridMetadata, fields);
		asAbiGrid().reconfigure(treeStore, cm, findTreeColumn(cm));
		configurateEditors(asAbiGrid().getGridEditing());
		asAbiGrid().getGridEditing().setEditableGrid(getGrid());
		if (lsr != null) {
			select(lsr);
		} else {
			selectionModel.deselectAll();
		}
		Mask.unmask(asAbiGrid());

	}

	public boolean isUsePrepareRecord() {
		return usePrepareRecord;
	}

	public void setUsePrepareRecord(boolean usePrepareRecord) {
		this.usePrepareRecord = usePrepareRecord;
	}

	@Override
	public void setMenuLoader(final LoadableAbiMenu.MenuLoader menuLoader) {
		loadableAbiMenu.setLoader(menuLoader);
	}

	@Override
	public HandlerRegistration addSelectionHandler(final SelectionHandler<Record> handler) {
		return selectionModel.addSelectionHandler(handler);
	}

	@Override
	public HandlerRegistration addSelectionChangedHandler(
			SelectionChangedEvent.SelectionChangedHandler<Record> handler) {
		return selectionModel.addSelectionChangedHandler(handler);
	}

	@Override
	public void delete(boolean withConfirm) {
		final List<Record> records = getSelectedRecords();
		if (records.isEmpty()) {
			return;
		}

		if (withConfirm) {
			Application.getWorkspace().confirm(MESSAGES.deleteConfirmHeading(),
					records.size() > 1 ? MESSAGES.deleteConfirmRecordsText()
							: MESSAGES.deleteConfirmRecordText(),
					() -> {
						deleteRecordsInternal(records);
					},
					() -> {
						asAbiGrid().focus();
					});
		} else {
			deleteRecordsInternal(records);
		}
	}

	@Override
	public void reloadSelectedRecords() {

	}

	@Override
	public void select(final Record record) {
		if (record != null) {
			selectRecord(record, 0);
		}
	}

	@Override
	public void handleToolButtonAction(String buttonId) {
		if (!Strings.isNullOrEmpty(buttonId)) {
			selectAfterLoad = getSelectedRecordId();
			recordSetViewSupport.handleToolButtonAction(selectionModel.getSelectedItem(),
					selectionModel.getSelectedItems(),
					buttonId, new BaseAsyncCallback<Void>() {
						@Override
						protected void onAny(Void result, Throwable caught) {
							reloadAll();
						}
					});
		}
	}

	@Override
	public void createRecord() {
		createNewRecord(getActiveRecord() != null ? treeStore.getParent(getActiveRecord()) : null);
	}

	@Override
	public void createChildRecord() {
		Record parent = selectionModel.getSelectedItem();
		if (parent != null) {
			createNewRecord(parent);
		}
	}

	@Override
	public List<Record> getSelectedRecords() {
		return selectionModel.getSelectedItems();
	}

	@Override
	public Record getActiveRecord() {
		return selectionModel.getSelectedItem();
	}

	@Override
	public void setEditable(boolean editable) {
		if (this.editable != editable) {
			this.editable = editable;
			asAbiGrid().setReadOnly(!editable);
			readOnlyMenuItem.setChecked(!editable);
			fireEvent(new EditableStateChangedEvent(editable));
			updateDefaultActions();
		}
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	@Override
	public void reloadAll() {
		recordSetViewSupport.getConfig().setCallRefresh(true);
		recordSetViewSupport.getConfig().setColumnFilters(null);
		recordSetViewSupport.getConfig().setSortFields(null);
		getSelectionModel().deselectAll();
		treeLoader.load();
	}

	@Override
	public HandlerRegistration addAfterUpdateRecordEventHandler(
			AfterUpdateRecordEvent.AfterUpdateRecordEventHandler handler) {
		return addHandler(handler, AfterUpdateRecordEvent.TYPE);
	}

	@Override
	public HandlerRegistration addDataLoadedAndDrewEventHandler(
			DataLoadedAndDrewEvent.DataLoadedAndDrewEventHandler handler) {
		return addHandler(handler, DataLoadedAndDrewEvent.TYPE);
	}

	public GridMetadata getMetadata() {
		return metadata;
	}

	@Override
	public boolean canDeleteRecords(List<Record> records) {
		if (!isEditable()) {
			return false;
		}
		if (records == null || records.isEmpty()) {
			return false;
		}
		for (Record r : records) {
			if (!RecordUtils.canDelete(r)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public RecordCellDecorator getRecordCellDecorator() {
		return cellDecorator;
	}

	@Override
	public void setRecordCellDecorator(RecordCellDecorator cellDecorator) {
		this.cellDecorator = cellDecorator;
	}

	@Override
	public ActionsList getActions() {
		return actions;
	}
	
	@Override
	public void setActions(ActionsList actions) {
		if (actions == null) {
			return;
		}
		if (this.actions != null) {
			this.actions.clear();
		}
		this.actions = actions;
		isDefaultActions = false;
		if (this.actions != null) {
			rebuildContextMenu();
		}
	}

	@Override
	public void setCanCreateRecords(boolean canCreateRecords) {
		this.canCreateRecords = canCreateRecords;
	}

	@Override
	public boolean getCanCreateRecords() {
		return canCreateRecords;
	}

	@Override
	public void setEditCellChecker(RecordSetView.EditCellChecker checker) {
		this.editCellChecker = checker;
	}

	@Override
	public HandlerRegistration addEditableStateChangedEventHandler(
			EditableStateChangedEvent.EditableStateChangedEventHandler handler) {
		return addHandler(handler, EditableStateChangedEvent.TYPE);
	}

	@Override
	public void applyColumnMetadataChanges(ColumnMetadataChange[] columnMetadataChanges) {
		rejectChanges(false);
		treeStore.clear();
		ColumnMetadataUtils.applyColumnMetadataChanges(metadata.getColumns(), columnMetadataChanges);

		Mask.mask(asAbiGrid(), "Настройка...");
		final Record lsr = getActiveRecord();

		ColumnModel<Record> cm = createColumnModel(metadata.getColumns(),
				recordSetViewSupport.getRecordFields());
		asAbiGrid().reconfigure(treeStore, cm, findTreeColumn(cm));
		configurateEditors(asAbiGrid().getGridEditing());
		if (editable) {
			asAbiGrid().getGridEditing().setEditableGrid(getGrid());
		}
		if (lsr != null) {
  		select(lsr);  
		} else {
  		selectionModel.deselectAll();
		}
		Mask.unmask(asAbiGrid());
	}

	@Override
	public Record getSelectedItem() {
		return getActiveRecord();
	}

	@Override
	public List<Record> getSelectedItems() {
		return getSelectedRecords();
	}

	@Override
	public void onStateValueChangedEvent(StateValueChangedEvent event) {
		Record model = (Record) event.getModel();
		ColumnMetadata metadata = (ColumnMetadata)event.getMetadata();
			recordSetViewSupport.addChange(model, (Strings.isNullOrEmpty(metadata.getCheckField())?metadata.getFieldName():metadata.getCheckField()),
					RecordValueToStateConverter.getInstance().convertFieldValue(event.getNewState()));
			commitChanges();
	}
}
