/*
 * Record set control for the departments tree that loads records through ClassifierRpc when the
 * classifier metadata reports database storage, and otherwise defers to the base control. Records
 * live in the view's flat records list, where children sit directly after their parent with a
 * higher level. After each load, expand or collapse, every index is renumbered and the buffered
 * loader is re-initialised with the new size. Deletion is refused for records whose id contains a
 * hyphen or that carry a $CfgID value.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.refbook.model.ClassifierMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.ClassifierRpc;

class DepartmentsRecordSetControl extends RecordSetControl {


	/**
	 * Owning view; its records list is changed in place here and sized into the loader.
	 */
	final DepartmentsView view;
	
	final ClassifierMetadata tableMetadata;
	
	
	DepartmentsRecordSetControl(
			final DepartmentsView view, 
			RpcRequestBuilder rpcRequestBuilder,
            RecordSetContext recordSetContext,
            StimateBufferedLoader stimateLoader,
            final ClassifierMetadata tableMetadata) {
		
		super(rpcRequestBuilder, recordSetContext, stimateLoader);
		
		this.view = view;
		this.tableMetadata = tableMetadata;
	}
	
	
	@Override
	public boolean canDeleteRecords(List<Record> records) {
		// One blocked record vetoes the whole batch; the base rules decide only when none is
		// blocked.
		for (Record r : records) {
			if ((!Strings.isNullOrEmpty(r.getRecordId()) && r.getRecordId().contains("-")) ||
					(!Strings.isNullOrEmpty(r.getText("$CfgID")))){
				return false;
			}
		}
		return super.canDeleteRecords(records);
	}

	@Override
	public void firstInit(String recordId) {
		
		if (tableMetadata.isDb()) {
			
			// A null parent id requests the top-level records.
			ClassifierRpc.Async.getRecordsFromDB("departments", view.context.getObjType(), null, new BaseAsyncCallback<RecordSet>(){


				@Override
				protected void success(RecordSet result) {
					Record[] expanded = RecordUtils.expandRecordSet(result, view.recordSetContext.getTableMetadata().getFields()).getRecords();
					
					// Replaces the whole list rather than merging, so rows from earlier expansions
					// are dropped.
					view.records.clear();
					view.records.addAll(Arrays.asList(expanded));
					
					// Indexes must equal list positions, because expand reads parent.getIndex() to
					// place children.
					for (int i = 0, last = view.records.size(); i < last; ++i)
						view.records.get(i).setIndex(i);
					
					DepartmentsRecordSetControl.this.getStimateLoader().init(view.records.size());
				}
				
				
			});
			
			
		} else {
			super.firstInit(recordId);
		}
	}
	
	
	
	@Override
	protected void expand(final Record parent, boolean expand) {
		if (tableMetadata.isDb()) {
			if (expand){
				ClassifierRpc.Async.getRecordsFromDB("departments", view.context.getObjType(), parent.getRecordId(), new BaseAsyncCallback<RecordSet>(){
					@Override
					protected void success(RecordSet result) {
						RecordSet expanded = RecordUtils.expandRecordSet(result, view.recordSetContext.getTableMetadata().getFields());
						// clear state flag 0x80 once the children are loaded
						parent.setState(parent.getState() & ~0x80);
						// Children are inserted one after another right after the parent. For
						// example, a parent at index 4 with three children puts them at 5, 6 and
						// 7; later rows keep stale indexes until the renumbering loop below.
						int offset = 1, parentIndex = parent.getIndex();
						for (Record r : expanded.getRecords()) {
							r.setLevel(parent.getLevel() + 1);
							view.records.add(parentIndex + (offset++), r);
						}
						
						for (int i = 0, last = view.records.size(); i < last; ++i)
							view.records.get(i).setIndex(i);
						
						DepartmentsRecordSetControl.this.getStimateLoader().init(view.records.size());
						
						restoreSelection();
					}
					
				});
			} else {
				// Collapse removes every following row with a deeper level, so grandchildren go
				// too. It stops at the first row at the parent's level or shallower, or at the end
				// of the list.
				int index = view.records.indexOf(parent);
				while (view.records.size() > index + 1 && view.records.get(index + 1).getLevel() > parent.getLevel()) {
					view.records.remove(index + 1);
				}
				
				for (int i = 0, last = view.records.size(); i < last; ++i)
					view.records.get(i).setIndex(i);
				
				// set state flag 0x80 again after the children are removed
				parent.setState(parent.getState() | 0x80);
				getStimateLoader().init(view.records.size());
				restoreSelection();
			}
		} else {
			super.expand(parent, expand);
		}
	}
}
