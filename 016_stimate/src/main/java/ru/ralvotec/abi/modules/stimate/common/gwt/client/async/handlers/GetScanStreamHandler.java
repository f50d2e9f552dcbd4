/*
 * Handles Client/GetScanStream by asking the browser extension to scan a document, then resumes
 * with the scanned data. The workspace is masked while the scan runs, and both the success and
 * error paths remove the mask. Failures, including a missing extension, are reported through
 * onComplete with an "Error" entry rather than through onFailure.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.ScanParams;

public class GetScanStreamHandler implements StimateIntermadiateResponseHandler {
	private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "GetScanStream");

	private final BrowserExtension browserExtension = BrowserExtension.get();

	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return KEY;
	}

	@Override
	public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse, StimateIntermediateResponseHandlerCallback callback) {
		// Without the extension no mask is shown, and the step resumes at once with the
		// installation info text as the error.
		if (!browserExtension.checkInstalled()) {
			doErrorCallback(callback, browserExtension.getInstallationInfo().getText());
		} else {
			Mask.mask(Application.getWorkspace().asWidget(), "Сканирование документа...");
			browserExtension.sendRequest(ScanParams.create())
			  	.then(result -> {
					Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<String, StimateIntermediateResponseParameter>();
					// MultiFiles is always "1", and RCDATA carries the extension's result as
					// returned.
					resumeParams.put("MultiFiles", new StimateIntermediateResponseParameter("1"));
					resumeParams.put("RCDATA", new StimateIntermediateResponseParameter(result.result));
					callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
					Mask.unmask(Application.getWorkspace().asWidget());
					return null;
				})
				.catch_(error -> {
					// On error the mask is removed before the callback; on success it is removed
					// after completion.
					Mask.unmask(Application.getWorkspace().asWidget());
					doErrorCallback(callback, (String) error);
					return null;
				});
		}
	}

	/**
	 * Wraps the message in a map with a single "Error" key and completes the step with it.
	 */
	private void doErrorCallback(StimateIntermediateResponseHandlerCallback callback, String message) {
		Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<String, StimateIntermediateResponseParameter>();
		resumeParams.put("Error", new StimateIntermediateResponseParameter(message));
		callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
	}
}
