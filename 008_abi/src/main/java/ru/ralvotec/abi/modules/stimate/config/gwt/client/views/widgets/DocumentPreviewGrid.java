/*
 * Shows a preview grid for a GridMetadata filled with generated sample rows rather than data
 * loaded from a server. showPreview swaps in a new RecordSetGrid built over PreviewGridRpc.
 * PreviewGridRpc answers loads and combo-box lookups synchronously from the metadata's columns and
 * hands updates straight back without keeping them. Column width changes in the grid go to the
 * FieldWidthChangeHandler given at construction, so the owner learns each new width.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.ColumnWidthChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.EntitiesGrid;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentPreviewGrid extends SimpleContainer {
	/**
	 * Serves the grid's RPC calls from the metadata held here; each answer is built on the spot
	 * and passed to the callback before the method returns.
	 */
	private static class PreviewGridRpc implements EntitiesGrid.EntitiesGridRpc {

		/**
		 * Number of options returned by any combo-box lookup.
		 */
		private static final int COMBOBOX_VALUES_COUNT = 3;
		private static final int COUNT_TEST_RECORDS = 2;
		private final GridMetadata metadata;

		PreviewGridRpc(GridMetadata metadata) {
			this.metadata = metadata;
		}

		/**
		 * Paging info and config are ignored, so every load, page change or refresh yields a
		 * freshly built two-row set.
		 */
		@Override
		public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback) {
			callback.onSuccess(createRecordSet());
		}

		/**
		 * Attributes follow the metadata's column order, the same order createRecord uses for each
		 * row's values, so value i belongs to attribute i.
		 */
		private RecordSet createRecordSet() {
			RecordSet rs = new RecordSet();
			String[] attributes = new String[metadata.getColumns().length];
			for (int i = 0; i < attributes.length; i++) {
				ColumnMetadata cm = metadata.getColumns()[i];
				attributes[i] = cm.getFieldName();
			}
			rs.setRecords(createRecords(attributes));
			rs.setAttributes(attributes);
			return rs;
		}

		private Record[] createRecords(String[] attributes) {
			Record[] records = new Record[COUNT_TEST_RECORDS];
			for (int i = 0; i < records.length; i++) {
				// The row index doubles as the row id, so the two rows get ids "0" and "1".
				records[i] = createRecord(String.valueOf(i));
			}
			return records;
		}

		private Record createRecord(String id) {
			Record r = new Record();
			RecordValue[] data = new RecordValue[metadata.getColumns().length];
			for (int i = 0; i < data.length; i++) {
				ColumnMetadata columnMetadata = metadata.getColumns()[i];

				// Only a column named exactly "ID" (case-sensitive) gets the row id, passed as
				// both arguments; every column needs a non-null field name or equals throws
				// NullPointerException.
				if (columnMetadata.getFieldName().equals("ID")) {
					data[i] = new RecordValue(id, id);
				} else {
					data[i] = createRecordValue(columnMetadata);
				}
			}
			r.setData(data);
			return r;
		}

		// Sample value for a column, chosen by its data type code
		private RecordValue createRecordValue(ColumnMetadata columnMetadata) {
			// A null type code, or a code with no case below, falls through to the final return:
			// null as first argument and the column header as text, with "" as the fallback given
			// to SafeUtils.safeGet.
			if (columnMetadata.getDataType() != null) {
				switch (columnMetadata.getDataType()) {
					case 0:
						return new RecordValue("", "100");
					case 1:
					case 9:
					case 10:
					case 12:
						return new RecordValue("", columnMetadata.getFieldName());
					case 2:
						return new RecordValue("", "1");
					case 3:
					case 11:
						return new RecordValue("", "0.1");
					case 4:
						return new RecordValue("1", "");
					case 5:
						return new RecordValue("", "");
					case 6:
						// Date values are the current moment, formatted when the row is built, so
						// they differ between loads.
						return new RecordValue("", ClientFormats.DATE_TEXT_FORMAT.format(new Date()));
					case 7:
						return new RecordValue("1", columnMetadata.getFieldName());
					case 8:
						return new RecordValue("", "1");
					case 13:
						// Uses a format chosen per column by ClientFormats instead of the fixed
						// date format used for code 6.
						return new RecordValue("", ClientFormats.getDateTimeFormat(columnMetadata).format(new Date()));
					case 14:
						return new RecordValue("1", "1");
					default:
						break;
				}
			}
			return new RecordValue(null, SafeUtils.safeGet(columnMetadata.getHeader(), ""));
		}

		/**
		 * Hands the edited set back: "ID" is prepended to its attributes and a value pairing the
		 * given id with itself is prepended to the first record's data, then the attributes are
		 * reset to just {"ID"} and the same object goes to onSuccess. The set must hold at least
		 * one record, or index 0 throws. Nothing is kept, so the next get builds new sample rows.
		 */
		@Override
		public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
			List<String> attrs = new ArrayList<>(Arrays.asList(recordSet.getAttributes()));
			attrs.add(0, "ID");
			recordSet.setAttributes(attrs.toArray(new String[0]));
			Record r = recordSet.getRecords()[0];
			List<RecordValue> values = new ArrayList<>(Arrays.asList(r.getData()));
			values.add(0, new RecordValue(id,id));
			r.setData(values.toArray(new RecordValue[0]));
			recordSet.setAttributes(new String[]{"ID"});
			callback.onSuccess(recordSet);
		}

		@Override
		public void delete(String[] ids, AsyncCallback<RecordSet> callback) {

		}

		@Override
		public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {

		}

		@Override
		public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {
		}

		/**
		 * id and query are ignored, so typing in the combo box never narrows the list.
		 */
		@Override
		public void getComboBoxRecordValues(Integer id, String fieldName, String query, AsyncCallback<RecordValue[]> callback) {
			callback.onSuccess(generateComboBoxRecordValues(fieldName));
		}

		/**
		 * Example: field "Status" yields ids "0", "1", "2" with texts "Status 0" to "Status 2".
		 */
		private RecordValue[] generateComboBoxRecordValues(String fieldName) {
			RecordValue[] arr = new RecordValue[COMBOBOX_VALUES_COUNT];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = new RecordValue(String.valueOf(i), fieldName + " " + i);
			}
			return arr;
		}
	}
	/**
	 * Callback the owner supplies to receive the config of each resized column.
	 */
	interface FieldWidthChangeHandler{
		void onWidthChange(StimateColumnConfig columnConfig);
	}

	private final FieldWidthChangeHandler fieldWidthChangeHandler;
	private RecordSetGrid grid;

	public DocumentPreviewGrid(FieldWidthChangeHandler fieldWidthChangeHandler) {
		this.fieldWidthChangeHandler = fieldWidthChangeHandler;
	}

	/**
	 * Removing the earlier grid first keeps a single preview in the container; each call builds a
	 * new grid and RPC for the given metadata.
	 */
	public void showPreview(GridMetadata metadata) {
		if (grid != null) {
			remove(grid);
		}
		grid = createGrid(metadata);
		add(grid);
	}

	private RecordSetGrid createGrid(GridMetadata metadata) {
		RecordSetGrid grid = new RecordSetGrid(metadata, new PreviewGridRpc(metadata));

		grid.setContextMenu(null);
		grid.getColumnModel().addColumnWidthChangeHandler(new ColumnWidthChangeEvent.ColumnWidthChangeHandler() {
			@Override
			public void onColumnWidthChange(ColumnWidthChangeEvent event) {
				// Assumes every column config in the model is a StimateColumnConfig; any other
				// type would throw ClassCastException here.
				fieldWidthChangeHandler.onWidthChange((StimateColumnConfig) event.getColumnConfig());
			}
		});
		return grid;
	}
}
