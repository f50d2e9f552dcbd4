/*
 * Post-processes an intermediate asynchronous response whose body is JSON. If the parsed result
 * carries an RCDATA field, its Base64 text is decoded and stored through the deferred files
 * manager, and the intermediate response's RCDATA parameter is set to the allocated file id. The
 * parameter map is changed in place, so the caller's intermediate response object holds the id
 * afterwards. The same object is then wrapped with the dispatch session id.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponseObject;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.util.Base64;

@Service
@Qualifier("json")
public class StimateJsonIntermediateResponsePostProcessor implements StimateIntermediateResponseProcessor {

    private final DeferredFilesManager deferredFilesManager;

    private final GsonBean gson;

    @Autowired
    public StimateJsonIntermediateResponsePostProcessor(final DeferredFilesManager deferredFilesManager, final GsonBean gson) {
        this.deferredFilesManager = deferredFilesManager;
        this.gson = gson;
    }

    @Override
    public <M> StimateAsyncResponse<M> process(final StimateResponse stimateResponse, final StimateIntermediateResponse intermediateResponse, final StimateAsyncCallContext callContext, final String dispatchSessionId) {
        // The raw response is parsed by the Gson bean, and only its result object is inspected.
        StimateJsonResponseObject stimateResult = gson.read(stimateResponse).result();
        // Without RCDATA the intermediate response is returned unchanged.
        if (stimateResult.has("RCDATA")) {
            handleRcdata(intermediateResponse, stimateResult);
        }
        return new StimateAsyncResponse<>(intermediateResponse, dispatchSessionId);
    }

    private void handleRcdata(final StimateIntermediateResponse intermediateResponse, final StimateJsonResponseObject stimateResult) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        // A random UUID is the file name unless the response parameters carry fileName.
        String fileName = UUID.randomUUID().toString();
        StimateIntermediateResponseParameter fileNameParam = params.get("fileName");
        if (fileNameParam != null) {
            String fileNameStr = fileNameParam.asString();
            // getName keeps only the part after the last path separator, so "dir/sub/report.pdf"
            // is stored as "report.pdf" and no directory part reaches the file manager.
            fileName = FilenameUtils.getName(fileNameStr);
        }
        try {
            byte[] content = Base64.decode(stimateResult.string("RCDATA"));
            DeferredFileInfo deferredId = deferredFilesManager.allocateFile(fileName, content, null);
            params.put("RCDATA", new StimateIntermediateResponseParameter(deferredId.getId()));
        } catch (IOException e) {
            // IOException is rethrown unchecked because process declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

}
