/*
 * A GWT panel that shows one person's work ranges in an editable grid: each row has an ID, a first
 * and a final date, plus any extra columns the server reports for the section. Building the panel
 * asks the server for those extra columns, and only then creates the grid and its data adapter.
 * Loading goes through the inner RecordSetRpc, while commit and delete send the whole remaining
 * row list to the server through setWorkRanges and refill the store from the reply. The active
 * person id in masterContext is shared by both paths, set by the constructor and by loadData.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.WorkRangeItem;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.rpc.SalaryRpc;

public class WorkRangesView
		extends VerticalLayoutContainer
		implements DetailView
{
	/**
	 * Adapter the grid loads through; only get talks to the server, since saving and deleting go
	 * through the grid overrides in createGrid.
	 */
	private class WorkRangeRecordSetRpc
			implements RecordSetRpc
	{
		@Override
		public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, final AsyncCallback<RecordSet> callback)
		{
			// The person id is read when each call is made, so a reload after loadData fetches the
			// newly chosen person.
			final RpcRequest request = new RpcRequest("cadres", "HandleWorkRanges")
					.addParameter("PersonID", masterContext.getActiveId());
			SalaryRpc.Async.getWorkRangeItems(request, new BaseAsyncCallback<WorkRangeItem[]>()
			{
				@Override
				public void success(WorkRangeItem[] result)
				{
					// The items become records holding only the attributes they actually use, then
					// RecordUtils.expandRecordSet is given the full field list before the result
					// reaches the grid.
					RecordSet recordSet = prepairRecordSet(result);
					RecordSet expandedRecordSet = RecordUtils.expandRecordSet(recordSet, tableMetadata.getFields());
					callback.onSuccess(expandedRecordSet);
				}
			});
		}

		@Override
		public void update(RecordSet recordSet, String masterRecordId, AsyncCallback<RecordSet> callback)
		{
		}

		@Override
		public void delete(String[] ids, AsyncCallback<RecordSet> callback)
		{
		}

		@Override
		public void getByIds(String[] ids, AsyncCallback<RecordSet> callback)
		{
		}

		@Override
		public void handleToolButton(String documentId, String[] multiDocumentsId, String buttonId, AsyncCallback<StimateAsyncResponse<Void>> callback)
		{
		}
	}

	private boolean editable = true;

	private RecordSetGrid grid;
	/**
	 * Holds the section id used to ask for the layout and the active person id sent with every
	 * load and save.
	 */
	private StimateRuntimeContext masterContext;

	protected RecordSetViewSupport recordSetViewSupport;

	/**
	 * With a null masterRecord the active id stays unset; createGrid only starts an async request,
	 * so the grid does not exist yet when the constructor returns.
	 */
	public WorkRangesView(String workRangesTableSectionId, Record masterRecord)
	{
		masterContext = new StimateRuntimeContext(workRangesTableSectionId, "");
		if (masterRecord != null)
			masterContext.setActiveId(masterRecord.getRecordId());
		createGrid();
	}

	/**
	 * Stays null until the layout response arrives; get, prepairRecordSet and getMapFromRecord
	 * dereference it, so they can only run after that.
	 */
	private SimpleTableMetadata tableMetadata;

	/**
	 * The three fixed columns always come first, then the server's columns in the order given,
	 * with fields kept parallel; two server columns A and B give five columns and fields ID,
	 * First, Final, A, B.
	 */
	private SimpleTableMetadata createTableMetadata(ColumnMetadata[] columns)
	{
		SimpleTableMetadata tableMetadata = new SimpleTableMetadata();
		List<String> fields = new ArrayList<>();
		List<ColumnMetadata> cms = new ArrayList<>();
		ColumnMetadata cm = StimateMetadataUtils.createColumnMetadata("№", "ID", "ID", 40, false, StimateMetadataUtils.createEditorMetadata(64, null, null));
		cms.add(cm);
		cm = StimateMetadataUtils.createColumnMetadata("Поступление", "First", "First", 100, true, StimateMetadataUtils.createEditorMetadata(2, null, null));
		cms.add(cm);
		cm = StimateMetadataUtils.createColumnMetadata("Увольнение", "Final", "Final", 100, true, StimateMetadataUtils.createEditorMetadata(2, null, null));
		cms.add(cm);
		fields.add("ID");
		fields.add("First");
		fields.add("Final");
		for (ColumnMetadata cMetadata : columns)
		{
			cms.add(cMetadata);
			fields.add(cMetadata.getFieldName());
		}
		GridMetadata gridMetadata = new GridMetadata();
		gridMetadata.setColumns(cms.toArray(new ColumnMetadata[0]));
		gridMetadata.setTree(false);
		tableMetadata.setGrid(gridMetadata);
		tableMetadata.setFields(fields.toArray(new String[0]));
		return tableMetadata;
	}

	private void createGrid()
	{
		// The mask is shown here; loadData calls forceUnmask.
		Mask.mask(this, "Загрузка...");
		SalaryRpc.Async.getColumnMetadatas(new RpcRequest("cadres", "GetWorkRangesLayout").addParameter("SectionID", masterContext.getSectionId()), new ClientAsyncCallback<ColumnMetadata[]>(this)
		{
			@Override
			protected void success(ColumnMetadata[] result)
			{
				tableMetadata = createTableMetadata(result);

				// Grid and support are created only in this callback, which is why loadData and
				// clearData check grid for null.
				final RecordSetRpc rpc = new WorkRangeRecordSetRpc();
				recordSetViewSupport = new RecordSetViewSupport(rpc, tableMetadata.getGrid(), tableMetadata.getFields());
				RecordSetGridColumnConfigsFactory columnConfigsFactory = new RecordSetGridColumnConfigsFactory();
				// The overrides below keep edits in the local store and save by sending the full
				// list, not through the RecordSetRpc.
				grid = new RecordSetGrid(recordSetViewSupport, null, tableMetadata.getGrid(), columnConfigsFactory, true, false, false)
				{
					@Override
					public void createNewRecord(Record parent)
					{
						Record newRecord = new Record();
						newRecord.setData(new RecordValue[getRecordFields().length]);
						newRecord.setAttributes(getRecordFields());

						// The id starts at the root count plus one, e.g. three rows give "4", and
						// is raised past any id already in the store.
						int nextId = getTreeStore().getRootCount() + 1;
						while (hasRecordId(getTreeStore().getAll(), "" + nextId))
							nextId++;
						newRecord.setRecordId("" + nextId);
						newRecord.setNewRecord(true);

						// The new row goes just below the active row, or at the end when nothing
						// is active.
						Record siblingRecord = getActiveRecord();
						if (siblingRecord != null)
							getTreeStore().insert(getTreeStore().indexOf(siblingRecord) + 1, newRecord);
						else
							getTreeStore().add(newRecord);

						// Cleared again in commitChanges once the save is sent.
						newRecordId = newRecord.getRecordId();

						select(newRecord);
					}

					@Override
					public void commitChanges(Record record)
					{
						getTreeStore().commitChanges();
						// Every commit resends all rows in the store, not only the edited one.
						setWorkRanges( getTreeStore().getAll());
						newRecordId = null;
					}

					@Override
					protected void deleteRecordsInternal(List<Record> records)
					{
						// Rows whose ids are being deleted are left out and the rest are sent; the
						// grid changes only when the server reply replaces the store.
						Collection<String> ids = recordSetViewSupport.getKeys(records);
						List<Record> rs = new ArrayList<>();
						for (Record record : getTreeStore().getAll())
						{
							if (!ids.contains(record.getRecordId()))
								rs.add(record);
						}
						setWorkRanges(rs);
					}
				};
				grid.setUsePrepareRecord(true);
				grid.setSelectFirstCell(true);
				add(grid, new VerticalLayoutData(1, 1));
				forceLayout();
			}
		});
	}

	@Override
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	@Override
	public boolean isEditable()
	{
		return editable;
	}

	@Override
	public void loadData(Record masterRecord)
	{
		// If the grid is not built yet only the id is stored, and the first get made after the
		// grid exists will use it.
		Mask.forceUnmask(this);
		if (masterRecord != null)
		{
			masterContext.setActiveId(masterRecord.getRecordId());
			if (grid != null)
				grid.reloadAll();
		}
		else
		{
			masterContext.setActiveId(null);
			if (grid != null)
				grid.getTreeStore().clear();
		}
	}

	@Override
	public void clearData()
	{
		// A null mask message is passed, and the store is emptied only if the grid already exists.
		Mask.mask(this, null);
		if (grid != null)
			grid.getTreeStore().clear();
	}

	private void setWorkRanges(List<Record> records)
	{
		RpcRequest request = new RpcRequest("cadres", "SetWorkRanges");
		request.addParameter("PersonID", masterContext.getActiveId());
		List<HashMap<String, String>> items = new ArrayList<>();
		for (Record record : records)
		{
			items.add(getMapFromRecord(record));
		}
		// The body is an empty command whose Items content is an array with one string map per
		// row.
		request.setEmptyCommand().addContent("Items", items.toArray(new HashMap[0]));
		SalaryRpc.Async.setWorkRangeItems(request, new ClientAsyncCallback<WorkRangeItem[]>()
		{
			@Override
			protected void success(WorkRangeItem[] result)
			{
				// The store is cleared and its root children replaced with the server's returned
				// list, so ids or values the server changed show up.
				recordSetViewSupport.getTreeStore().clear();
				RecordSet recordSet = prepairRecordSet(result);
				RecordSet expandedRecordSet = RecordUtils.expandRecordSet(recordSet, tableMetadata.getFields());
				recordSetViewSupport.getTreeStore().replaceChildren(null, Arrays.asList(expandedRecordSet.getRecords()));
			}
		});
	}

	/**
	 * Two passes: the first picks the attribute order, the second builds one record per item with
	 * values aligned to that order.
	 */
	private RecordSet prepairRecordSet(WorkRangeItem[] workRangeItems)
	{
		RecordSet recordSet = new RecordSet();
		recordSet.setAttributes(tableMetadata.getFields());
		List<String> attributes = new ArrayList<>();
		// ID comes first; First, Final and the extra field names follow in the order they first
		// appear, so item one with First and field X, then item two with First and Final, give ID,
		// First, X, Final.
		attributes.add("ID");
		// Collect only the attributes that actually occur in the items
		for (WorkRangeItem item : workRangeItems){
			if (!attributes.contains("First") && item.getFirstDate() != null)
				attributes.add("First");
			if (!attributes.contains("Final") && item.getFinalDate() != null)
				attributes.add("Final");
			if (item.getItems() != null && item.getItems().length > 0){
				for (WorkRangeItem.FieldItem fieldItem : item.getItems()){
					if (!attributes.contains(fieldItem.getFieldName()))
						attributes.add(fieldItem.getFieldName());
				}
			}
			// Once every table field has been seen no later item can add one, so the scan stops
			// early.
			if (attributes.size() == tableMetadata.getFields().length)
				break;
		}
		// Replaces the full field list set above with only the attributes found.
		recordSet.setAttributes(attributes.toArray(new String[0]));
		List<Record> records = new ArrayList<>();
		for (WorkRangeItem item : workRangeItems){
			List<RecordValue> data = new ArrayList<>();
			for (String attr : attributes){
				switch (attr){
					case "ID":
						// The item id fills both arguments of the ID value.
						data.add(new RecordValue(item.getId(), item.getId()));
						break;
					case "First":
						// An item without a date gets a null slot, which keeps the data array
						// aligned with the attributes.
						if (item.getFirstDate() != null)
							data.add(new RecordValue(null, item.getFirstDate()));
						else
							data.add(null);
						break;
					case "Final":
						if (item.getFinalDate() != null)
							data.add(new RecordValue(null, item.getFinalDate()));
						else
							data.add(null);
						break;
					default:
						RecordValue rv = null;
						if (item.getItems() != null && item.getItems().length > 0){
							for (WorkRangeItem.FieldItem fieldItem : item.getItems()){
								// Field names match case-insensitively, and an empty or null value
								// becomes "0" with the field's text kept alongside; an item
								// lacking the field gets null.
								if (attr.equalsIgnoreCase(fieldItem.getFieldName())){
									rv = new RecordValue(Strings.isNullOrEmpty(fieldItem.getValue()) ? "0" : fieldItem.getValue(), fieldItem.getText());
									break;
								}
							}
						}
						data.add(rv);
						break;
				}
			}
			Record record = new Record();
			record.setData(data.toArray(new RecordValue[0]));
			record.setAttributes(attributes.toArray(new String[0]));
			records.add(record);
		}
		recordSet.setRecords(records.toArray(new Record[0]));
		return recordSet;
	}

	/**
	 * Linear scan; id is the receiver of equals, so a record whose id is null simply does not
	 * match.
	 */
	private boolean hasRecordId(List<Record> records, String id)
	{
		for (Record record : records)
		{
			if (id.equals(record.getRecordId()))
				return true;
		}
		return false;
	}

	/**
	 * Builds one server map per row over the full field list; the ID key is always put, even when
	 * the record id is null.
	 */
	private HashMap<String, String> getMapFromRecord(Record record)
	{
		HashMap<String, String> map = new HashMap<>();
		for (String attr : tableMetadata.getFields()){
			switch (attr){
				case "ID":
					map.put("ID", record.getRecordId());
					break;
				case "First":
					// Dates are sent by their text and left out when absent.
					if (record.get("First") != null)
						map.put("First", record.getText("First"));
					break;
				case "Final":
					if (record.get("Final") != null)
						map.put("Final", record.getText("Final"));
					break;
				default:
					// Other columns send the value's id, or "-1" when the value is missing or its
					// id is null or empty, so a row with an empty column X sends X as "-1".
					if (record.get(attr) != null && !Strings.isNullOrEmpty(record.getId(attr)))
						map.put(attr, record.getId(attr));
					else 
						map.put(attr, "-1");
					break;
			}
		}
		return map;
	}
}
