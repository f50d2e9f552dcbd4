/*
 * Grid of entity records that blocks editing of rows RecordUtils.canEdit rejects, saves at once
 * when fields named by the metadata are edited, and gives list-selection editors a server lookup
 * of choices for the record selected in the grid. The constructor registers both edit handlers on
 * the grid's editing object. initEditor then sets up each column's editor. At load time the values
 * proxy reads the grid's current selection, so selection state and editing work together. The rest
 * are typed accessors for metadata and rpc, plus selection helpers.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.event.BeforeStartEditEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.grid.CellSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridSelectionModel;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiMultiCellSelectionModel;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.grid.EntitiesGridMetadata;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.common.shared.util.Lists;

public class EntitiesGrid extends RecordSetGrid {
	
	/**
	 * Column config whose getMetadata override only delegates to the superclass.
	 */
	public static class EntitiesGridColumnConfig extends StimateColumnConfig {
		public EntitiesGridColumnConfig(ColumnMetadata metadata, RecordSetGridCell renderingCell) {
			super(metadata, renderingCell);
		}
		@Override
		public ColumnMetadata getMetadata() {
			return super.getMetadata();
		}
	}

	/**
	 * Uses a column configs factory built from the same metadata, which gives entity cells and the
	 * default field factory.
	 */
	public EntitiesGrid(EntitiesGridMetadata columnsMetadata, EntitiesGridRpc recordSetRpc) {
		this(columnsMetadata, recordSetRpc, new EntitiesGridColumnConfigsFactory(columnsMetadata));
	}

	public EntitiesGrid(EntitiesGridMetadata columnsMetadata, EntitiesGridRpc recordSetRpc, ColumnConfigsFactory columnConfigsFactory) {
		super(columnsMetadata, recordSetRpc, null, false, false, columnConfigsFactory);
		
		asAbiGrid().getGridEditing().addBeforeStartEditHandler(new BeforeStartEditEvent.BeforeStartEditHandler<Record>() {

			@Override
			public void onBeforeStartEdit(BeforeStartEditEvent<Record> event) {
				// The row comes from the edit cell and is looked up in the editable grid's store;
				// with no cell or no record the edit goes ahead unchanged.
				Grid.GridCell cell = event.getEditCell();
				if (cell != null) {
					Record model = event.getSource().getEditableGrid().getStore().get(cell.getRow());
					if (model != null) {
						event.setCancelled(!RecordUtils.canEdit(model));
					}
				}
			}
				
		});
		
		// The complete-edit handler is registered only when the metadata names such fields, so
		// storedImmediatelyFieldNames stays null otherwise.
		if (columnsMetadata.getStoredImmediatelyFieldNames() != null) {
			storedImmediatelyFieldNames = Arrays.asList(columnsMetadata.getStoredImmediatelyFieldNames());
			asAbiGrid().getGridEditing().addCompleteEditHandler(new CompleteEditEvent.CompleteEditHandler<Record>() {

				@Override
				public void onCompleteEdit(CompleteEditEvent<Record> event) {
					// The edited column index is used directly as an index into the metadata
					// columns array, so grid column order must match that array.
					if (storedImmediatelyFieldNames.contains(getMetadata().getColumns()[event.getEditCell().getCol()].getFieldName())) {
						// The commit runs first and the tree store's pending changes are rejected
						// afterwards. Rejecting first would discard the edit before it is
						// committed.
						commitChanges();
						getRecordSetViewSupport().getTreeStore().rejectChanges();
					}
				}
				
			});
		}
	}
	
	@Override
	public EntitiesGridMetadata getMetadata() {
		return (EntitiesGridMetadata)super.getMetadata();
	}
	
	@Override
	public void initEditor(ColumnMetadata columnMetadata) {
		super.initEditor(columnMetadata);
		ColumnConfig<Record, ?> columnConfig = getColumnModel().findColumnConfig(columnMetadata.getId());
		IsField<?> editor = asAbiGrid().getGridEditing().getEditor(columnConfig);
		if (editor instanceof StimateField) {
			StimateField field = (StimateField)editor;
			// Choices depend on the selected record (see doLoad), so a cached result for one
			// record must not be reused for another.
			field.setUseQueryCache(false);
			// A proxy is added only when the column has no fixed values list and the field offers
			// list selection. A proxy that is already set is kept.
			if ((columnMetadata.getValues() == null) && field.hasListSelection() && (field.getValuesRpcProxy() == null)) {
				field.setValuesRpcProxy(new ColumnRecordValuesRpcProxy(getRpc(), columnMetadata.getFieldName()));
			}
		}
	}

	private class ColumnRecordValuesRpcProxy extends RecordValuesRpcProxy {
		
		private final EntitiesGridRpc rpc;
		private final String fieldName;
		
		ColumnRecordValuesRpcProxy(EntitiesGridRpc rpc, String fieldName) {
			this.rpc = rpc;
			this.fieldName = fieldName;
		}
		
		protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> respCallback) {
			// values are requested for the record currently selected in the grid
			Integer id = Integer.valueOf(RecordUtils.getRecordId(getSelectionModel().getSelectedItem(), getRecordFields()));
			rpc.getComboBoxRecordValues(id, fieldName, query, respCallback);
		}
	}

	@Override
	public EntitiesGridRpc getRpc() {
		return (EntitiesGridRpc)super.getRpc();
	}
	
	public Record getFirstSelectedRecord() {
		// Returns null for a null or empty selection list, otherwise the first selected record.
		return Lists.isNullOrEmpty(getSelectedRecords()) ? null : getSelectedRecords().get(0);
	}
	
	protected void selectRecord(Record record) {
		GridSelectionModel<Record> selectionModel = getSelectionModel();
		if (selectionModel instanceof AbiMultiCellSelectionModel) {
			// The false argument is GXT's keepExisting flag, so any previous selection is
			// replaced. This multi-cell model is tested before the plain CellSelectionModel branch
			// so it gets this path.
			selectionModel.select(record, false);
		} else if (selectionModel instanceof CellSelectionModel) {
			// Selects the record's row at column 0. Other selection model types select nothing.
			int row = asAbiGrid().getStore().indexOf(record);
			((CellSelectionModel<?>)selectionModel).selectCell(row, 0);
		};
	}
	
	/**
	 * Field names whose edits are committed immediately, filled in by the constructor from the
	 * metadata.
	 */
	private List<String> storedImmediatelyFieldNames;
	
	/**
	 * Adds a lookup of combo box values for one record and field, filtered by a selector string.
	 */
	public interface EntitiesGridRpc extends RecordSetRpc {
		void getComboBoxRecordValues(Integer recordId, String fieldName, String selector, AsyncCallback<RecordValue[]> respCallback);
	}
}
