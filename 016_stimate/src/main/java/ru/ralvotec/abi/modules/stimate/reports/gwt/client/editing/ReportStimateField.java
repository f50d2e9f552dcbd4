/*
 * Field editor for a report cell: it builds its cell from the metadata and replaces the default
 * value loader, so list values come from ReportService.getCellValues for this cell's identity.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;

class ReportStimateField extends StimateField {
	private ReportCellMetadata metadata;

	ReportStimateField(final ReportCellMetadata metadata) {
		super(new ReportStimateFieldCell(metadata), metadata.getFieldMetadata());
		this.metadata = metadata;

		// The proxy is an inner class that reads metadata when a load runs, and the field is
		// already assigned by then.
		setValuesRpcProxy(new ReportValuesRpcProxy());
	}

	private class ReportValuesRpcProxy extends RecordValuesRpcProxy {

		@Override
		protected void doLoad(RecordSetPageInfo pageInfo, String query, final AsyncCallback<RecordValue[]> callback) {
			// The request carries only the cell identity; the page info and query text are not
			// sent, and the returned array is handed back unwrapped from the server response.
			StimateAsyncCall.doCall(() -> ReportService.Async.getCellValues(metadata.getCellIdentity(),
					new StimateAsyncResponseCallback<RecordValue[]>() {
						@Override
						protected void success(StimateAsyncResponse<RecordValue[]> result) {
							callback.onSuccess(result.getResult());
						}

						@Override
						protected void failure(Throwable caught) {
							callback.onFailure(caught);
						}
					}));
		}
	}
}
