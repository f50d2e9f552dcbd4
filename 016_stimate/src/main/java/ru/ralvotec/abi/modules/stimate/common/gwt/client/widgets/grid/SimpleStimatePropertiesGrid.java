/*
 * A property grid that sends each edited parameter value to the server with
 * StimateCommonRpc.setParamPropertyAsync and applies the returned RecordValueFiltered to the
 * matching row. Edits come in three ways: the grid's complete-edit event (onCompleteEdit), a
 * state-box change (onStateValueChanged), and field completed-edit events registered in the main
 * constructor. All three end in setPropertyValue, which wraps the arguments in a
 * GridParamSaveContext for saveSupport. The default callback passes results to updateProperties,
 * which either reloads the whole store through the abstract loadPropertyStore or hands the row to
 * the base save handling. restartEditAfterSaveCell carries state from onCompleteEdit to
 * onValueSaved, and path is sent with every request and with history lookups.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.PropertyStore;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.ColumnModelBuilder;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ShowParamValuesHistoryEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StateValueChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldSaveSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.StimatePropertyHistoricalNameGridCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.ParamHistoryDialog;

public abstract class SimpleStimatePropertiesGrid<M extends StimateFieldProperty> extends BaseStimatePropertiesGrid<M>
		implements
			ShowParamValuesHistoryEvent.ShowParamValuesHistoryHandler {
	/**
	 * Default callback for saves started by this grid: it removes the grid mask and passes a
	 * successful result to updateProperties.
	 */
	private final ClientAsyncCallback<RecordValueFiltered> callbackSetParamProperty = new ClientAsyncCallback<RecordValueFiltered>() {

		@Override
		protected void onAny(RecordValueFiltered result, Throwable caught) {
			Mask.unmask(SimpleStimatePropertiesGrid.this);
		}

		@Override
		protected void success(RecordValueFiltered result) {
			updateProperties(result);
		}

	};
	/**
	 * Set by onCompleteEdit when the editor's ParamFieldCell asked to keep editing after a save.
	 * onValueSaved reopens the editor on this cell and clears it, so it applies to one save only.
	 */
	private Grid.GridCell restartEditAfterSaveCell;

	/**
	 * Save context that also carries the row model, so result handlers can reach the M row
	 * directly; a null property gives null metadata to the base context.
	 */
	private class GridParamSaveContext extends ParamFieldCell.ParamSaveContext {
		private final M stimateFieldProperty;

		GridParamSaveContext(M stimateFieldProperty, String id, String text,
				Integer state, Integer listIndex, boolean textChanged) {
			super(stimateFieldProperty != null
					? stimateFieldProperty.getMetadata()
					: null, id, text, state, listIndex, textChanged);
			this.stimateFieldProperty = stimateFieldProperty;
		}

		public M getStimateFieldProperty() {
			return stimateFieldProperty;
		}
	}

	/**
	 * Save support bound to this grid: it sends values through setParamPropertyAsync and applies
	 * results to the store, reloading it fully when a single-row update is not enough.
	 */
	private class StimateFieldSaveSupportExt
			extends
				StimateFieldSaveSupport<RecordValueFiltered, GridParamSaveContext> {

		@Override
		public void handleResult(GridParamSaveContext ctx,
				RecordValueFiltered result) {
			// A null result leaves the grid unchanged.
			if (result == null) {
				return;
			}
			String propertyId = result.getId();
			M prop = propertyId != null
					? getStore().findModelWithKey(propertyId)
					: null;
			// если было послано обновление или сохранение детализации
			if (result.isNeedRefresh()
					|| (prop != null
							&& prop.getMetadata() instanceof ParamMetadata
							&& ((ParamMetadata) prop.getMetadata())
									.isDetalization())) {
				Mask.mask(SimpleStimatePropertiesGrid.this,
						"Обновление параметров...");
				loadPropertyStore(SimpleStimatePropertiesGrid.this,
						new ClientAsyncCallback<>(
								SimpleStimatePropertiesGrid.this));
			} else {
				super.handleResult(ctx, result);
			}
		}

		@Override
		protected void onDialogValueSelected(GridParamSaveContext c,
				RecordValueFiltered result, RecordValue value) {
			// While an editor is open, the base handling is used. Otherwise the chosen dialog
			// value is saved at once, with a new context that takes id and text from the value and
			// keeps the old state, list index and text-changed flag.
			if (getGridEditing().isEditing()) {
				super.onDialogValueSelected(c, result, value);
			} else {
				GridParamSaveContext newCtx = new GridParamSaveContext(
						c.getStimateFieldProperty(), value.getId(),
						value.getText(), c.getState(), c.getListIndex(),
						c.isTextChanged());
				saveValue(newCtx, new BaseAsyncCallback<RecordValueFiltered>() {
					@Override
					protected void success(RecordValueFiltered result) {
						// The row then shows the server's objRef and text, not the values from the
						// dialog.
						onValueSaved(result,
								new RecordValue(result.getObjRef(),
										result.getText()));
					}
				});
			}
		}

		@Override
		protected void onValueSaved(RecordValueFiltered result,
				RecordValue value) {
			String propertyId = result.getId();
			M prop = propertyId != null
					? getStore().findModelWithKey(propertyId)
					: null;
			// If the result id matches no row, nothing is updated and any pending restart cell
			// stays set for a later save.
			if (prop != null) {
				prop.setValue(value);
				// The check state arrives as an ordinal and is mapped back with
				// StateBoxState.byOrder, mirroring the ordinal() sent by onCompleteEdit and
				// onStateValueChanged.
				prop.setStateValue(StateBoxState.byOrder(result.getCheckState()));
				treeStore.update(prop);
			
				if (restartEditAfterSaveCell != null) {
					editing.startEditing(restartEditAfterSaveCell);
					restartEditAfterSaveCell = null;
				}
			}
		}

		@Override
		public void saveValue(GridParamSaveContext c,
				final AsyncCallback<RecordValueFiltered> callback) {
			// The request comes from the overridable createSetPropertyRequest; the async response
			// wrapper is unwrapped so callers get the plain RecordValueFiltered or the error.
			StimateCommonRpc.Async.setParamPropertyAsync(
					createSetPropertyRequest(c.getStimateFieldProperty(),
							c.getId(), c.getText(), c.getState(),
							c.getListIndex(), c.isTextChanged(), "programs"),
					new StimateAsyncResponseCallback<RecordValueFiltered>() {
						@Override
						protected void success(
								StimateAsyncResponse<RecordValueFiltered> result) {
							callback.onSuccess(result.getResult());
						}

						@Override
						protected void failure(Throwable caught) {
							callback.onFailure(caught);
						}
					});
		}
	}

	private final StimateFieldSaveSupportExt saveSupport = new StimateFieldSaveSupportExt();
	/**
	 * Sent with every set-property request and used as the Path parameter of the history dialog.
	 */
	protected String path;

	/**
	 * Uses default column headers and the builder's default widths.
	 */
	public SimpleStimatePropertiesGrid(PropertyStore<M> store, String path) {
		this(store, "Параметр", "Значение", null, null, path);
	}

	public SimpleStimatePropertiesGrid(PropertyStore<M> store,
			String nameHeader, String valueHeader, Integer nameColumnWidth,
			Integer valueColumnWidth, String path) {
		this(store,
				new BaseStimatePropertiesGridColumnModelBuilder(nameHeader,
						valueHeader, nameColumnWidth, valueColumnWidth),
				path);
	}

	public SimpleStimatePropertiesGrid(PropertyStore<M> store,
			String nameHeader, String valueHeader, String path) {
		this(store, nameHeader, valueHeader, null, null, path);
	}

	/**
	 * Main constructor. A field completed-edit event cancels grid editing first. It then saves the
	 * field's value with no list index and textChanged false, or just applies the value when no
	 * save is needed.
	 */
	public SimpleStimatePropertiesGrid(PropertyStore<M> store,
			ColumnModelBuilder<M> columnModelBuilder, String path) {
		super(store, columnModelBuilder);
		this.path = path;
		addFieldCompletedEditEventHandler(e -> {
			getGridEditing().cancelEditing();
			if (e.isNeedSave()) {
				RecordValueFiltered rvf = e.getValueFiltered();
				setPropertyValue((M) e.getModel(), rvf.getObjRef(), rvf.getText(),
						rvf.getCheckState(), null, false, callbackSetParamProperty);
			} else {
				updateProperties(e.getValueFiltered());
			}
		});
		getGridEditing().addCompleteEditHandler(this::onCompleteEdit);
		addStateValueChangedEventHandler(this::onStateValueChanged);
	}

	public SimpleStimatePropertiesGrid(PropertyStore<M> store,
			String nameHeader, String valueHeader, Integer nameColumnWidth,
			Integer valueColumnWidth) {
		super(store, nameHeader, valueHeader, nameColumnWidth,
				valueColumnWidth);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void onShowParamValuesHistory(ShowParamValuesHistoryEvent event) {
		// Opens value history for the clicked property, filtered by path and metadata id. Choosing
		// a record writes its id and text into the metadata; for boolean types the id is also
		// parsed into the check state, defaulting to 0. The row is then reset and refreshed
		// locally, with no server call.
		StimateFieldMetadata metadata = ((StimateFieldProperty) event.getProperty()).getMetadata();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("path", path);
		params.put("Id", metadata.getId());
		// открываем историю
		ParamHistoryDialog dialog = new ParamHistoryDialog("programs",
				builder -> builder.addParameter("Path", path).addParameter("Id",
						metadata.getId()),
				metadata);
		dialog.setContexValue(null, null);
		dialog.addSelectionHandler(e -> {
			RecordValue rv = e.getSelectedItem();
			M property = (M) event.getProperty();
			metadata.setObjRef(rv != null ? rv.getId() : null);
			metadata.setValue(rv != null ? rv.getText() : null);
			if (StimateFieldMetadataUtils.isBooleanType(metadata)) {
				metadata.setCheckState(
						Util.parseInt(rv != null ? rv.getId() : null, 0));
			}

			property.resetValue();
			store.update(property);

		});
		dialog.show();
	}

	/**
	 * Any open edit is cancelled before the store is reloaded under a mask.
	 */
	public void reload() {
		Mask.mask(this, "Загрузка параметров...");
		if (getGridEditing().isEditing()) {
			getGridEditing().cancelEditing();
		}
		loadPropertyStore(this, new ClientAsyncCallback<>(this));
	}

	/**
	 * Fails at once when the model is not in the tree store. Otherwise it resends the row's
	 * current value and check state with textChanged true and no list index.
	 */
	public void saveProperty(M prop,
			final AsyncCallback<RecordValueFiltered> callback) {
		if (treeStore.findModel(prop) == null) {
			callback.onFailure(new Throwable("The model is not present."));
			return;
		}
		setPropertyValue(prop, prop.getValue().getId(), prop.getValue().getText(),
				prop.getMetadata().getCheckState(), null, true, callback);
	}

	public void saveProperty(M prop) {
		saveProperty(prop, callbackSetParamProperty);
	}

	@Override
	protected Cell<String> createNameCell(M prop) {
		StimatePropertyHistoricalNameGridCell nameCell = new StimatePropertyHistoricalNameGridCell(
				prop);
		nameCell.addShowParamValuesHistoryHandler(this);
		return nameCell;
	}

	protected abstract void loadPropertyStore(
			BaseStimatePropertiesGrid<M> grid, AsyncCallback<Void> callback);

	/**
	 * Only StimateField editors are handled; the row is taken from the store by the edit cell's
	 * row index.
	 */
	protected void onCompleteEdit(CompleteEditEvent<M> event) {
		IsField<?> editor = getGridEditing().getEditor(
				getColumnModel().getColumn(event.getEditCell().getCol()));
		if (editor instanceof StimateField) {
			M fp = getStore().get(event.getEditCell().getRow());
			StimateField stimateField = (StimateField) editor;
			if (stimateField.getCell() instanceof ParamFieldCell) {
				ParamFieldCell cell = (ParamFieldCell) stimateField
						.getCell();
				// The restart flag is copied and then always cleared, so one request to keep
				// editing covers one save.
				if(cell.isRestartEditAfterSave()) {
					restartEditAfterSaveCell = event.getEditCell();
				}
				cell.setRestartEditAfterSave(false);
			}

			RecordValue value = stimateField.getValue();
			String id = value != null ? value.getId() : null;
			// для несимвольных типов пустое значение передаётся как "0"
			if(!StimateFieldMetadataUtils.isSimpleType(fp.getMetadata())) {
				if (Strings.isNullOrEmpty(id))
					id="0";
			}

			String text = value != null ? value.getText() : null;
			Integer checkState = fp.getStateValue() != null
					? fp.getStateValue().ordinal()
					: null;
			// The list index is the value's position in the field's store, and -1 (no list, or
			// value not found) becomes null. Text change is reported only with no list index or an
			// empty id. For non-simple types the id is never empty here, because it became "0"; so
			// for them, picking list item 2 sends textChanged false.
			Integer listIndex = stimateField.hasListSelection()
					? stimateField.getStore().indexOf(value)
					: -1;
			if (listIndex == -1) 
				listIndex = null;
			boolean textChanged = ((listIndex == null)||Strings.isNullOrEmpty(id))
					? stimateField.isTextChanged()
					: false;
			// The mask is removed by callbackSetParamProperty when the save completes.
			Mask.mask(this, "Сохранение параметров...");
			setPropertyValue(fp, id, text, checkState, listIndex, textChanged,
					callbackSetParamProperty);
			
		}
	}

	/**
	 * Resends the row's current id and text unchanged, with only the new state ordinal; text is
	 * not marked changed and no list index is sent.
	 */
	protected void onStateValueChanged(StateValueChangedEvent event) {
		M fp = treeStore.findModel(event.getModel());
		RecordValue val = fp.getValue();
		String id = val != null ? val.getId() : null;
		String text = val != null ? val.getText() : null;
		boolean textChanged = false;
		Integer checkState = event.getNewState().ordinal();
		Integer listIndex = null;
		Mask.mask(this, "Сохранение параметров...");
		setPropertyValue(fp, id, text, checkState, listIndex, textChanged,
				callbackSetParamProperty);
	}

	protected void setPropertyValue(M fp, String id, String text,
			Integer checkState, Integer listIndex, boolean textChanged,
			final AsyncCallback<RecordValueFiltered> callback) {
		GridParamSaveContext ctx = new GridParamSaveContext(fp, id, text,
				checkState, listIndex, textChanged);
		saveSupport.saveValue(ctx, callback);
	}

	/**
	 * Builds the set-parameter request for module "programs" from the grid path and the row's
	 * metadata.
	 */
	protected RpcRequest createSetPropertyRequest(M fp, String id, String text,
			Integer checkState, Integer listIndex, boolean textChanged,
			String module) {
		return RpcRequestBuilder.createSetParamPropertyRequest("programs",
				path, fp.getMetadata(), id, text, checkState, listIndex,
				textChanged);
	}

	/**
	 * Rebuilds a context from the result itself, with list index 0 and textChanged true. The row
	 * is looked up by the result id and may be null when no row matches.
	 */
	protected void updateProperties(RecordValueFiltered result) {
		String propertyId = result.getId();
		M prop = propertyId != null
				? getStore().findModelWithKey(propertyId)
				: null;
		saveSupport.handleResult(
				new GridParamSaveContext(prop, result.getObjRef(),
						result.getText(), result.getCheckState(), 0, true),
				result);
	}

}
