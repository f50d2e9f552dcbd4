/*
 * Cell widget behind ReportStimateField that routes list close-up and script editing to
 * ReportService using the cell identity. Replies pass through ServerReportValueCallback, which
 * writes any returned value into the cell using the inherited lastContext, lastParent and
 * lastValueUpdater, then notifies the caller.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.editing;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateFieldCell;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.rpc.ReportService;

class ReportStimateFieldCell extends StimateFieldCell<StimateFieldMetadata> {
	private ReportCellMetadata metadata;

	private final class ServerReportValueCallback extends StimateAsyncResponseCallback<RecordValueFiltered> {
		private final AsyncCallback<RecordValueFiltered> callback;

		private ServerReportValueCallback(AsyncCallback<RecordValueFiltered> callback) {
			this.callback = callback;
		}

		@Override
		protected void success(StimateAsyncResponse<RecordValueFiltered> result) {
			try {
				RecordValueFiltered value = result.getResult();
				// A reply with neither an object reference nor text leaves the cell as it was.
				if (value.getObjRef() != null || value.getText() != null) {
					saveValueToCell(new RecordValue(value.getObjRef(), value.getText()), lastContext, lastParent,
							lastValueUpdater);
				}
			} finally {
				// Runs in finally so the caller is notified even if saving to the cell throws.
				callback.onSuccess(result.getResult());
			}
		}

		@Override
		protected void failure(Throwable caught) {
			callback.onFailure(caught);
		}
	}

	ReportStimateFieldCell(ReportCellMetadata metadata) {
		super(metadata.getFieldMetadata());
		this.metadata = metadata;
	}

	@Override
	protected void onCloseUpList(RecordValue item, AsyncCallback<RecordValueFiltered> callback) {
		// Sends the chosen list item along with the cell identity; the server's reply may replace
		// the cell value.
		StimateAsyncCall.doCall(() -> ReportService.Async.cellCloseUp(metadata.getCellIdentity(), item,
				new ServerReportValueCallback(callback)));
	}

	@Override
	protected boolean checkScriptHandlerMetadata() {
		return true;
	}

	@Override
	protected void editByScript(Cell.Context context, Element parent, RecordValue value, ValueUpdater<RecordValue> updater,
			AsyncCallback<RecordValueFiltered> callback) {
		// Only the cell identity is sent; the context, parent, value and updater are not passed
		// on, and the write-back uses the inherited last-rendered state instead.
		StimateAsyncCall.doCall(() -> ReportService.Async.beginEditCell(metadata.getCellIdentity(), new ServerReportValueCallback(
				callback)));
	}
}
