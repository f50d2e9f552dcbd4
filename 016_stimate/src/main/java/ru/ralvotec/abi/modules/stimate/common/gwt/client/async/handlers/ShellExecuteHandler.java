/*
 * Handles ablutils/ShellExecute by delivering a file or URL to the user and then resuming the
 * dispatch. An RCDATA parameter takes precedence and is passed to DeferredFilesUtils.download.
 * Otherwise fileName is opened in a new browser window when it starts with http or ftp, or fetched
 * through UserFileRpc. With neither parameter nothing is opened, but the callback still runs.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.execution.DeferredFileAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.UserFileRpc;
import ru.ralvotec.common.gwt.client.util.Timers;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;

public class ShellExecuteHandler implements StimateIntermadiateResponseHandler {

    private static final StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("ablutils"  , "ShellExecute");


    @Override
    public void handle(final String dispatchSessionId,
                       final StimateIntermediateResponse callbackResponse,
                       final StimateIntermediateResponseHandlerCallback callback)
    {
        final Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
        if (params.containsKey("RCDATA")) {
            DeferredFilesUtils.download(params.get("RCDATA").asString());
        } else if (params.containsKey("fileName")) {
            String url = params.get("fileName").asString();
            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ftp")) {
                Window.open(url, "_blank", "");
            } else {
                UserFileRpc.Async.downloadFile(url, (AsyncCallback) new DeferredFileAsyncCallback());
            }
        }
        // The callback always fires after Timers' 500 delay, whichever branch ran, and does not
        // wait for the download RPC to answer.
        Timers.schedule(500, () -> callback.onComplete(StimateIntermediateResponseParameter.EMPTY));
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
