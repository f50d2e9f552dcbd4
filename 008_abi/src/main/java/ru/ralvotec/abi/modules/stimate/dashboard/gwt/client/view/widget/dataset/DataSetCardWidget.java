/*
 * Shows one dataset of a program as a read-only card panel that refreshes on each reload. reload()
 * fetches the dataset and compares its column field names with the last fetch. When they differ,
 * or on the first fetch, it builds a new CardPanel over an in-memory adapter. Otherwise it swaps
 * the adapter's dataset and reloads the existing panel. The adapter prepends a synthetic "ID"
 * attribute holding each record's index when the dataset lacks one.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.TreeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DefaultColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.utils.ArrayUtils;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.BaseWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetCardWidgetMetadata;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.CardPanel;

public class DataSetCardWidget extends BaseWidget<DataSetCardWidgetMetadata> {

	/**
	 * Serves an already fetched DataSet through the RecordSetRpc interface. get() hands back its
	 * record set, and every other operation throws.
	 */
	private static class DataSetRpcAdapter implements RecordSetRpc {

		private DataSet dataSet;

		DataSetRpcAdapter(DataSet dataSet) {
			this.dataSet = dataSet;
			generateIdField(dataSet);
		}

		public void setDataSet(DataSet dataSet) {
			this.dataSet = dataSet;
			generateIdField(dataSet);
		}

		private void generateIdField(DataSet dataSet) {
			// The check runs on attribute names, so a dataset that already has "ID" is served
			// unchanged. It mutates the passed DataSet in place.
			if (!Arrays.asList(dataSet.getData().getRecordSet().getAttributes()).contains("ID")) {
				dataSet.getData().getRecordSet().setAttributes(ArrayUtils.insert(dataSet.getData().getRecordSet().getAttributes(), "ID", 0));
				Record[] records = dataSet.getData().getRecordSet().getRecords();
				for (int i = 0; i < records.length; i++) {
					Record r = records[i];
					String sId = String.valueOf(i);
					// The ID is the record's position, so records get "0", "1", "2", and so on, as
					// both values of a new RecordValue.
					r.setData(ArrayUtils.insert(r.getData(), new RecordValue(sId, sId), 0));
				}
			}
		}

		@Override
		public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, final AsyncCallback<RecordSet> callback) {
			// Ignores paging and config and answers at once with every record of the current
			// dataset.
			callback.onSuccess(dataSet.getData().getRecordSet());
		}

		@Override
		public void delete(String[] ids, AsyncCallback<RecordSet> callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Column metadata from the previous fetch; null until the first successful reload.
	 */
	private ColumnMetadata[] oldColumns;
	private CardPanel cardPanel;
	private DataSetRpcAdapter dataSetSource;

	public DataSetCardWidget(DataSetCardWidgetMetadata metadata) {
		super(metadata);
	}

	@Override
	protected void reload() {
		DashboardRpc.Async.getDataSet(getMetadata().getProgramId(), -1, new BaseAsyncCallback<DataSet>() {
			@Override
			public void onSuccess(DataSet result) {
				super.onSuccess(result);
				// The first fetch always takes the create branch, so cardPanel and dataSetSource
				// exist before updateStore dereferences them.
				if (checkNeedRebuldGrid(result.getColumns())) {
					createCardPanel(result);
				} else {
					updateStore(result);
				}
			}
			@Override
			public void onFailure(Throwable caught) {
				super.onFailure(caught);
				setRefreshEnable(false);

			}
		});
	}

	/**
	 * Returns true on the first call, and stores the new columns on every call, so the next
	 * comparison is made against this fetch.
	 */
	protected boolean checkNeedRebuldGrid(ColumnMetadata[] columns) {
		boolean result;
		if (oldColumns == null) {
			result = true;
		} else {
			result = !equalColumnNames(oldColumns, columns);
		}
		oldColumns = columns;
		return result;
	}

	private boolean equalColumnNames(ColumnMetadata[] oldColumns, ColumnMetadata[] columns) {
		// Compares field names position by position; a reordered column counts as a change.
		if (oldColumns.length != columns.length) {
			return false;
		}

		for (int i=0; i<columns.length; i++) {
			if (!columns[i].getFieldName().equals(oldColumns[i].getFieldName())) {
				return false;
			}
		}

		return true;
	}

	protected void updateStore(DataSet result) {
		// Only the data changes here; the panel, store and field list built for the earlier
		// columns are reused.
		dataSetSource.setDataSet(result);
		cardPanel.reloadAll();
	}

	private void createCardPanel(DataSet dataSet) {
		ColumnMetadata[] columns = dataSet.getColumns();
		GridMetadata gridMetadata = new GridMetadata();
		gridMetadata.setColumns(columns);

		String[] recordFields = RecordUtils.getRecordFields(gridMetadata, null);
		List<String> recordFieldsList = new ArrayList<>(Arrays.asList(recordFields));
		// Puts "ID" at the front to match the attribute that DataSetRpcAdapter inserts at index 0.
		recordFieldsList.add(0, "ID");
		recordFields=recordFieldsList.toArray(new String[0]);

		TreeStore<Record> store = RecordSetViewSupport.createTreeStore(recordFields);

		dataSetSource = new DataSetRpcAdapter(dataSet);

		RecordSetViewSupport recordSetViewSupport = new RecordSetViewSupport(store, dataSetSource, gridMetadata, recordFields);
		cardPanel = new CardPanel(recordSetViewSupport, null, gridMetadata,new DefaultColumnConfigsFactory());
		// Read-only, which fits an adapter whose update and delete calls throw.
		cardPanel.setEditable(false);
		cardPanel.reloadAll();
		setContent(cardPanel);
	}
}
