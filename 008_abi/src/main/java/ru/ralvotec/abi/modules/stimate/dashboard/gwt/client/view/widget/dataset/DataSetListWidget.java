/*
 * Shows a program's dataset as a grid through the RecordsGridWidget loading cycle.
 * getGridMetadata() fetches the dataset to derive columns and record fields, and loadRecords()
 * fetches the requested number of records and passes them back through the callback. Both calls
 * first add a synthetic "ID" column with record indexes when the dataset has none. loadRecords()
 * also rebuilds the grid when the column field names change between loads.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.dataset;

import com.google.common.collect.FluentIterable;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.treegrid.TreeGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiColumnModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.gateway.core.model.DataSet;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DefaultColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.GridUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.rpc.DashboardRpc;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view.widget.RecordsGridWidget;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.model.DataSetListWidgetMetadata;

public class DataSetListWidget extends RecordsGridWidget<DataSetListWidgetMetadata>
{
	/**
	 * Column metadata from the last loadRecords call, used to detect column changes.
	 */
	private ColumnMetadata[] oldColumns;

	public DataSetListWidget(DataSetListWidgetMetadata metadata)
	{
		super(metadata);
	}

	@Override
	protected TreeGrid<Record> createGridInternal(WidgetGridMetadata wGridMetadata)
	{
		GridMetadata gridMetadata = new GridMetadata();
		gridMetadata.setColumns(wGridMetadata.getGridMetadata().getColumns());

		List<String> recordFieldsList = new ArrayList<>(Arrays.asList(wGridMetadata.getFields()));
		TreeStore<Record> store = RecordSetViewSupport.createTreeStore(recordFieldsList.toArray(new String[0]));

		ColumnModel<Record> columnModel = createColumnModel(new DefaultColumnConfigsFactory(), gridMetadata.getColumns(), wGridMetadata.getFields());
		AbiGrid<Record> grid = new AbiGrid<>(store,columnModel);
		// The first column takes spare width, and autofill plus forceFit size all columns to the
		// grid.
		grid.getView().setAutoExpandColumn(columnModel.getColumn(0));
		grid.getView().setAutoFill(true);
		grid.getView().setForceFit(true);
		return grid;
	}

	@Override
	protected void getGridMetadata(final AsyncCallback<WidgetGridMetadata> callback)
	{
		// Passes 0 where loadRecords passes its record count, and uses only the columns of the
		// result.
		DashboardRpc.Async.getDataSet(getMetadata().getProgramId(), 0, new BaseAsyncCallback<DataSet>()
		{
			@Override
			protected void success(DataSet result)
			{
				addIdField(result);
				callback.onSuccess(getWidgetGridMetadata(result));
			}

			@Override
			protected void failure(Throwable caught)
			{
				callback.onFailure(caught);
			}
		});
	}

	protected WidgetGridMetadata getWidgetGridMetadata(DataSet dataSet)
	{
		GridMetadata gm = new GridMetadata();
		gm.setColumns(dataSet.getColumns());
		// The record fields come from the dataset's columns, so the "ID" column added by
		// addIdField is included.
		return new WidgetGridMetadata(RecordUtils.getRecordFields(gm, null), gm);
	}

	protected ColumnModel<Record> createColumnModel(DefaultColumnConfigsFactory defaultColumnConfigsFactory, ColumnMetadata[] columnsMetadata, String[] recordFields) {
		List<ColumnConfig<Record, ?>> columns = new ArrayList<>();
		columns.addAll(defaultColumnConfigsFactory.createColumnConfigs(columnsMetadata));
		ColumnModel<Record> cm = new AbiColumnModel<>(columns);
		// Applies the column grouping described in the column metadata to the new model.
		GridUtils.setupColumnGroups(cm, columnsMetadata);
		return cm;
	}

	@Override
	protected void loadRecords(int recordsCount, final AsyncCallback<Record[]> callback)
	{
		DashboardRpc.Async.getDataSet(getMetadata().getProgramId(), recordsCount, new BaseAsyncCallback<DataSet>()
		{
			@Override
			protected void success(DataSet result)
			{
				// The "ID" column is added before the comparison, so the stored columns and the
				// returned records both include it.
				addIdField(result);

				// The grid is rebuilt before the records are returned, so they load into a grid
				// with matching columns.
				if (checkNeedRebuldGrid(result.getColumns())) {
					rebuildGrid(getWidgetGridMetadata(result));
				}
				callback.onSuccess(result.getData().getRecordSet().getRecords());
			}

			@Override
			protected void failure(Throwable caught)
			{
				super.onFailure(caught);
				setRefreshEnable(false);
			}
		});
	}

	protected void addIdField(DataSet result) {
		// A column counts as present only by an exact, case-sensitive field name "ID".
		if (!FluentIterable.from(Arrays.asList(result.getColumns())).filter(cm -> cm.getFieldName().equals("ID")).first().isPresent()) {
			result.setColumns(insertIdColumnMetadata(result.getColumns(), true));
			for (int i = 0; i < result.getData().getRecordSet().getRecords().length; i++) {
				Record r = result.getData().getRecordSet().getRecords()[i];
				// Each record gets its index as ID, so the third record gets "2".
				r.setData(insertId(i, r.getData()));
			}
		}
	}

	private RecordValue[] insertId(int id, RecordValue[] data) {
		// Builds a new array one longer, with the index value at slot 0 (first constructor
		// argument null) and the old values shifted right by one.
		RecordValue[] rv = new RecordValue[data.length+1];
		rv[0] = new RecordValue(null, String.valueOf(id));
		for (int i=0; i<data.length; i++) {
			rv[i+1] = data[i];
		}

		return rv;
	}

	protected boolean checkNeedRebuldGrid(ColumnMetadata[] columns)
	{
		boolean result;
		if (oldColumns == null) {
			// Unlike the card widget, the first call returns false and only records the columns.
			result = false;
		} else {
			result = !equalColumnNames(oldColumns, columns);
		}
		oldColumns = columns;
		return result;
	}

	private boolean equalColumnNames(ColumnMetadata[] oldColumns, ColumnMetadata[] columns)
	{
		// Field names are compared by position, so the same names in a different order trigger a
		// rebuild.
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
}
