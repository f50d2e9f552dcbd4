/*
 * Forwards program-execution requests to a remote handler, addressing each one by a command string
 * such as "programs~ExecABLProgram" and passing parameters as name and value pairs. The begin
 * methods return an asynchronous response. The matching end methods wrap a reply Node's formatted
 * text together with the current dispatch session id. resumeRequest relies on a thread-local call
 * context: it installs the request's own context only when the thread has none, and removes it
 * again afterwards. executeById and executeByName are blocking variants that read the binary reply
 * at once and return its result object.
 */
package ru.ralvotec.abi.gateway.impl.com.abl;

import com.google.gson.JsonElement;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.gateway.impl.com.async.StimateAsyncCallContextHolder;
import ru.ralvotec.abi.gateway.impl.com.json.StimateRequestParamsBuilder;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.StimateProtocols;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;

@Service
public class ComAblGatewayImpl extends BaseComGatewayImpl implements AblGateway {

    @Autowired
    private GsonBean gson;

    @DispatchGatewayRequiring
    @StimateAsync
    @Override
    public StimateAsyncResponse<String> beginExecute(int progId) {
        // The program is selected by number under the "ProgId" name; the same command is selected
        // by "Name" in beginExecuteByName.
        return invokeAsyncHandleRequestRaw("programs~ExecABLProgram",
                "ProgId",
                progId);
    }

    @DispatchGatewayRequiring
    @Override
    public StimateAsyncResponse<String> endExecute(Node response) {
        // The reply node's formatted text is the payload, paired with the id of the dispatch
        // session current at the time of the call.
        return new StimateAsyncResponse(response.toFormattedString(), getDispatchClient().getDispatchSession().getId());
    }

    @DispatchGatewayRequiring
    @Override
    public <T extends BaseStimateModel> StimateAsyncResponse<T> resumeRequest(ResumeRequest request) {
        // The request parameters are turned into a Gson tree up front, so they can be sent as the
        // single "content" value on either protocol path.
        JsonElement content = gson.toJsonTree(request.getParams());
        boolean mustRemoveThreadLocalContext = false;
        try {
            // A context already bound to this thread takes priority. Otherwise the request's own
            // context is installed, and the flag records that this call owns it.
            StimateAsyncCallContext context = StimateAsyncCallContextHolder.get();
            if (context == null) {
                context = request.getContext();
                StimateAsyncCallContextHolder.install(context);
                mustRemoveThreadLocalContext = true;
            }
            // Only the Binary protocol takes the raw invocation; any other protocol value goes
            // through invokeAsyncHandleRequest. Both paths send the context data plus the
            // requestId and content pairs.
            boolean raw = context.getProtocol() == StimateProtocols.Binary;
            if (raw) {
                return invokeAsyncHandleRequestRaw("project~ResumeRequest", context.getData(),
                        "requestId", context.getRequestId(),
                        "content", content
                );
            } else {
                return invokeAsyncHandleRequest("project~ResumeRequest", context.getData(),
                        "requestId", context.getRequestId(),
                        "content", content
                );
            }
        } finally {
            // This runs on return and on exception alike. It removes only a context this call
            // installed, so a caller's context stays in place.
            if (mustRemoveThreadLocalContext) {
                StimateAsyncCallContextHolder.remove();
            }
        }
    }

    @DispatchGatewayRequiring
    @Override
    public void refreshProgram(int progId) {
        // This is a blocking call and its reply is discarded; the program number travels under the
        // "wparam" name.
        invokeHandleRequest("programs~RefreshProgram",
                "wparam",
                progId
        );
    }

    @DispatchGatewayRequiring
    @StimateAsync(ignoreResponse = true)
    @Override
    public StimateAsyncResponse<Void> beginExecuteToolProgram(String path, String type, StimateIntermediateResponseParameter additionalParams, Map<String, String> contextData) {
        // Path and Type are always sent. The "content" JSON is added only when additionalParams is
        // non-null and does not report itself as null.
        StimateRequestParamsBuilder paramsBuilder = StimateRequestParamsBuilder.newBuilder(gson)
                .param("Path", path)
                .param("Type", type);
        if (additionalParams != null && !additionalParams.isNull()) {
            paramsBuilder.jsonParam("content", additionalParams);
        }
        // Unlike the other calls, this one forwards the caller's contextData map together with the
        // built parameter array.
        return invokeAsyncHandleRequest("tools~ExecToolProgram", contextData, paramsBuilder.buildArray());
    }

    @Override
    public StimateAsyncResponse<String> beginExecuteByName(String programName) {
        return invokeAsyncHandleRequestRaw("programs~ExecABLProgram",
                "Name",
                programName);
    }

    @Override
    public StimateAsyncResponse<String> endExecuteByName(Node response) {
        // The result is built the same way as in endExecute: formatted node text plus the dispatch
        // session id.
        return new StimateAsyncResponse(response.toFormattedString(), getDispatchClient().getDispatchSession().getId());
    }

    @Override
    public StimateBinaryResponseObject executeById(int programId) {
        // The binary body is read and its result object is returned directly, without any mapping
        // to a model.
        return invokeHandleRequestRaw("programs~ExecABLProgram",
                "ProgId",
                programId
        ).readBinary().result();
    }

    @Override
    public StimateBinaryResponseObject executeByName(String programName) {
        return invokeHandleRequestRaw("programs~ExecABLProgram",
                "Name",
                programName
        ).readBinary().result();
    }
}
