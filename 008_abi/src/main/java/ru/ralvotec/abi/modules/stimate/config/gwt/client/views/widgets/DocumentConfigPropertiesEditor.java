/*
 * Shows and edits the properties of the active document configuration as a headerless property
 * grid. The constructor asks the server for grid metadata; when it arrives, initGrid builds the
 * grid, creates one row per metadata column and triggers a reload. A reload fetches the
 * configuration's stored values and copies them onto the rows by field name. Each edit is saved as
 * a single property and the value the server returns is written back to the row. Cells for event
 * fields can open or create programs, ParamSetID gets a parameter-set dialog, and other listed
 * fields load their choices from the server.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.gateway.programs.model.ProgramFieldContext;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params.ParamsView;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.service.ProgramsService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * Редактор "Конфигуратор документов". Панель свойств документа
 */
public class DocumentConfigPropertiesEditor extends CompositeLayout implements DocumentConfigEditor.DocumentConfigEditorTab {
	
	/**
	 * Event properties whose value references a program: their cells list programs from the
	 * server, and the twin trigger opens the linked program or creates one when the value is
	 * empty.
	 */
	private static final List<String> PROGRAM_SELECT_FIELDS = Arrays.asList(
			"OnGetName","OnSetName", "OnOpen", 
			"OnSetMaster", "OnInsert", 
			"OnRemove", "OnSelect", 
			"OnChange", "OnCalcFields", 
			"OnUpdate", "OnApply", 
			"OnDelete", "OnTimer", 
			"OnCreate", "OnDesign", 
			"OnSetStatus", "OnCheckStatus", 
			"OnCancelUpdates", "OnEvent", 
			"OnDropFiles", "OnImageHint", 
			"OnModifyQuery", "OnDeviceInput", 
			"OnEdit", "OnSetList",
			"OnCloseUp"
	);
	
	/**
	 * Список полей, для которых значения выбираются из списка, загружаемого с сервера.
	 */
	protected static final List<String> SELECT_FIELDS = Arrays.asList(
			"Sequence", "MemoField", "Category", "Inherited", "SQLCfgID", "Sample",
			"ColorField", "StyleField", "BkClrField", "LevelField", "LevelColumn"
	);
	
	/**
	 * Supplies the active configuration id, which is read each time a request is sent, so later
	 * loads and saves use whichever configuration is active then.
	 */
	private DocumentsConfigView.DocumentConfigContext documentConfigContext;
	/**
	 * Stays null until the metadata callback runs initGrid, so every use of it must wait for that
	 * callback.
	 */
	private SimpleStimatePropertiesGrid<StimateFieldProperty> grid;
	
	public DocumentConfigPropertiesEditor(DocumentsConfigView.DocumentConfigContext documentConfigContext) {
		this.documentConfigContext = documentConfigContext;
		// The grid can only be built once the column metadata is known, so all grid setup waits
		// for this callback.
		DocumentsConfigRpc.Async.getDocCfgPropertiesGridMetadata(new BaseAsyncCallback<GridMetadata>() {
			@Override
			public void success(GridMetadata result) {
				initGrid(result);
			}
		});
		// initGrid adds the grid to this container through getWidget(), so the container must be
		// set as the widget.
		initWidget(new VerticalLayoutContainer());
	}

	@Override
	protected VerticalLayoutContainer getWidget() {
		return (VerticalLayoutContainer)super.getWidget();
	}
	
	protected void initGrid(GridMetadata metadata) {
		grid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {
			protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
				// Loads the values for the configuration that is active now, and signals the
				// callback only after updateStore has filled the rows.
				DocumentsConfigRpc.Async.getDocumentConfigProperties(documentConfigContext.getActiveId(), new BaseAsyncCallback<DocumentConfigProperty[]>() {
					@Override
					public void success(DocumentConfigProperty[] result) {
						super.success(result);
						updateStore(result);
						callback.onSuccess(null);
					}
				});
			}
			
			// Sends the property keyed by its field name with the chosen id and text, plus the
			// textChanged flag. The saved value the server returns, not the typed one, is passed
			// back under the row's metadata id.
			protected void setPropertyValue(final StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
				DocumentConfigProperty dcp = new DocumentConfigProperty();
				dcp.setPropertyId(fp.getMetadata().getFieldName());
				dcp.setRecordValue(new RecordValue(id, text));
				DocumentsConfigRpc.Async.saveDocumentConfigProperty(documentConfigContext.getActiveId(), textChanged, dcp, new BaseAsyncCallback<DocumentConfigProperty>() {
					@Override
					public void success(DocumentConfigProperty result) {
						RecordValueFiltered rvf = new RecordValueFiltered();
						rvf.setId(fp.getMetadata().getId());
						rvf.setObjRef(result.getRecordValue().getId());
						rvf.setText(result.getRecordValue().getText());
						callback.onSuccess(rvf);
					}
				});
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected PropertyFieldCell createFieldCell(final StimateFieldProperty property) {
				// Captured so the trigger handler and the value proxies below can branch on and
				// send the field name.
				final String fieldName = property.getMetadata().getFieldName(); 
				//создаем редактор по умолчанию
				PropertyFieldCell cell = new PropertyFieldCell(property.getMetadata()){
					protected void onTwinTriggerClick(com.google.gwt.cell.client.Cell.Context context, com.sencha.gxt.core.client.dom.XElement parent, com.google.gwt.dom.client.NativeEvent event, RecordValue value, com.google.gwt.cell.client.ValueUpdater<RecordValue> updater) {
						super.onTwinTriggerClick(context, parent, event, value, updater);
						// For event fields only, an empty value creates a program from an initial
						// script tied to this configuration, and a filled value opens the program
						// whose numeric id it holds.
						if (PROGRAM_SELECT_FIELDS.contains(fieldName)) {
							if (value==null || Strings.isNullOrEmpty(value.getId())) {
								//если не заполнено
								//создаем программу для поля
								ProgramContext programContext = new ProgramFieldContext("doccfg", "GetDocInitialScript", fieldName)
										.addParameter("DocCfgID", documentConfigContext.getActiveId());
								// The updater is captured now because program creation finishes
								// later in a callback, after the cell's current updater may have
								// changed.
								final ValueUpdater<RecordValue> savedUpdater = this.lastValueUpdater; 
								Application.getService(ProgramsService.class).createProgram(programContext, new Consumer<ProgramHeader>() {
									@Override
									public void accept(ProgramHeader newProgram) {
										RecordValue recordValue = null;
										// A null header stores an empty RecordValue, which clears
										// the cell; otherwise the cell gets the new program's id
										// and name.
										if (newProgram!=null){
											//сохраняем значение
											recordValue = new RecordValue(String.valueOf(newProgram.getId()), newProgram.getName());
										} else {
											//удаляем значение
											recordValue = new RecordValue();
										}
										saveValueToCell(recordValue, context, parent, savedUpdater);
									}
								});
							} else {
								// The value id must be a decimal integer; any other text makes
								// parseInt throw NumberFormatException.
								Application.getService(ProgramsService.class).openProgram(Integer.parseInt(value.getId()));				
							}
						}
					}
				};
				// The checks run in order, so ParamSetID wins over both lists. Fields in neither
				// list keep the default cell with no dialog or value source.
				if (fieldName.equals("ParamSetID")) {
					//диалог для задания набора параметров
					cell.setCustomDialog(new SelectRecordValueDialog(() -> new ParamsView(false), "Наборы параметров", 1000, 800));
				}
				else if (PROGRAM_SELECT_FIELDS.contains(fieldName)) {
					cell.setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
							RpcRequest request = new RpcRequest("programs", "GetObjectValues");
							RecordValue fieldValue = property.getValue();
							// Sends the current value's id, or 0 when the property has no value
							// yet, along with the fixed object type.
							request.addParameter("ObjRef", fieldValue==null?0:fieldValue.getId());
							request.addParameter("ObjType", 2001);
							DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, callback);
						}
					});					
				} else if (SELECT_FIELDS.contains(fieldName)) {
					cell.setValuesRpcProxy(new RecordValuesRpcProxy() {
						@Override
						protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
							// Fails fast when no configuration is active, so a request is never
							// sent without a DocCfgID.
							Preconditions.checkNotNull(documentConfigContext.getActiveId());
							RpcRequest request = new RpcRequest("doccfg", "GetDocCfgParamValues");
							request.addParameter("DocCfgID", documentConfigContext.getActiveId());
							request.addParameter("FieldName", fieldName);
							DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, callback);
						}
					});
				}
				return cell;
			}
		};
		grid.setHideHeaders(true);
		// Rows must exist before refreshEditor runs, because updateStore only fills rows already
		// in the store and never adds any.
		createProperyStore(metadata);
		getWidget().add(grid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		getWidget().forceLayout();
		refreshEditor();
	}
	
	/**
	 * If the same property id comes back twice, the later entry wins in the map. For example, with
	 * values for Name and Sample and rows Sample and Category, Sample gets its value, Category is
	 * set to null, and Name stays in the map.
	 */
	private void updateStore(DocumentConfigProperty[] result) {
		//всходя из того, что в списке присутствуют все возможные поля, обновляем через этот список  
		//вначале строим мэп
		Map<String, DocumentConfigProperty> map = new HashMap<String, DocumentConfigProperty>();  
		for (DocumentConfigProperty p : result) {
			map.put(p.getPropertyId(), p);
		}
		//пробегаем по хранилищу и считываем значения
		for (StimateFieldProperty sfp: grid.getTreeStore().getAll()) {
			if (map.containsKey(sfp.getMetadata().getFieldName())) {
				sfp.setValue(map.get(sfp.getMetadata().getFieldName()).getRecordValue());
				//удаляем из мэпа
				map.remove(sfp.getMetadata().getFieldName());
			} else 
				sfp.setValue(null);
		}
		// Redraws the rows so the values just assigned become visible.
		grid.getView().refresh(false);
		//отладка
		map.remove("IDEx");
		map.remove("ChangeStatus");
		map.remove("Name");
		map.remove("DocCfgID");
		// The four names removed above are dropped, so only unexpected leftovers are logged.
		// GWT.log prints only in development mode.
		GWT.log("Не удалось установить значения полей: " + map.values().toString());
	}
	
	private void createProperyStore(GridMetadata metadata){
		PropertyGridHelper.fillProperyStore(grid, metadata.getColumns(), true, false);
	}

	@Override
	public void refreshEditor() {
		// Before metadata has arrived there is no grid, so refreshing does nothing until initGrid
		// calls it.
		if (grid!=null) {
			grid.reload();
		}
	}

}
