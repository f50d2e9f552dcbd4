/*
 * Handles programs/ShowDataSet by showing a DataSetDialog built from the request parameters, then
 * resuming once it is hidden. The resume map always holds result: "0" if the dialog was cancelled,
 * "1" otherwise. An accepted dialog with a selection also reports the first selected item and the
 * whole selection.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Joiner;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DataSetDialog;

public class ShowDataSetHandler implements StimateIntermadiateResponseHandler {
	private static final StimateIntermediateResponseHandlerKey KEY =
			new StimateIntermediateResponseHandlerKey("programs" , "ShowDataSet");
	/**
	 * Joins the selection with commas and drops null entries; for example, [3, null, 7] gives
	 * "3,7".
	 */
	private static final Joiner JOINER = Joiner.on(',').skipNulls();

	@Override
	public void handle(final String dispatchSessionId,
			final StimateIntermediateResponse intermediateResponse,
			final StimateIntermediateResponseHandlerCallback callback) {

		final DataSetDialog dialog = new DataSetDialog(intermediateResponse.getParams());
		dialog.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

			@Override
			public void onDialogHide(DialogHideEvent event) {
				Map<String, StimateIntermediateResponseParameter> resumeParams =
						new HashMap<String, StimateIntermediateResponseParameter>();
				// Cancellation is read from the dialog, not the hide button, so any way of closing
				// counts as accepted unless the dialog marks itself cancelled.
				if (!((DataSetDialog) event.getSource()).isCancelled()) {
					resumeParams.put("result", new StimateIntermediateResponseParameter("1"));
					List<String> selection = ((DataSetDialog) event.getSource()).getSelection();
					// An empty selection sends only result 1; otherwise RecordIndex is the first
					// item, for example "3" for a selection of [3, 7], and selection is "3,7".
					if (!selection.isEmpty()) {
						resumeParams.put("RecordIndex", new StimateIntermediateResponseParameter(selection.get(0)));
						resumeParams.put("selection", new StimateIntermediateResponseParameter(JOINER.join(selection)));
					}
				} else {
					resumeParams.put("result", new StimateIntermediateResponseParameter("0"));
				}
				callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
			}
		});
		dialog.show();
	}

	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return KEY;
	}
}
