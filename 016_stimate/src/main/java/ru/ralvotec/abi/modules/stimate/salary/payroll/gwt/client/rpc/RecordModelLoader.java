/*
 * Adapts a RecordSetViewSupport to the grid's ModelLoader so unloaded records can be fetched on
 * demand. loadModels delegates the reload and unwraps the returned RecordSet into a list, and
 * isModelLoaded reads each record's own loaded flag.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.ModelLoader;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;

public class RecordModelLoader implements ModelLoader<Record> {

	private RecordSetViewSupport recordSetViewSupport;
	/**
	 * The no-argument constructor leaves the support unset, so setRecordSetViewSupport must be
	 * called before loadModels.
	 */
	public RecordModelLoader() {
	}
	public RecordModelLoader(RecordSetViewSupport recordSetViewSupport) {
		this.recordSetViewSupport = recordSetViewSupport;
	}

	@Override
	public String getModelId(Record model) {
		return null;
	}

	@Override
	public void loadModels(List<Record> models, final AsyncCallback<List<Record>> callback) {
		// The records are reloaded without updating the store, and the callback gets the fresh
		// records as a fixed-size list backed by the result's array.
		recordSetViewSupport.reloadRecordsWithoutUpdateStore(models, new AsyncCallback<RecordSet>() {

			@Override
			public void onFailure(Throwable caught) {
				callback.onFailure(caught);
			}

			@Override
			public void onSuccess(RecordSet result) {
				callback.onSuccess(Arrays.asList(result.getRecords()));
			}
		});

	}

	@Override
	public boolean isModelLoaded(Record model) {
		return model.isLoaded();
	}

	@Override
	public Record merge(Record to, Record from) {
		return null;
	}

	public void setRecordSetViewSupport(RecordSetViewSupport recordSetViewSupport) {
		this.recordSetViewSupport = recordSetViewSupport;
	}
	

}
