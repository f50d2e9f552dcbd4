/*
 * Continues asynchronous gateway requests. Before a resume request reaches AblGateway, its
 * parameter tree is walked and every string of the form deferredFile:<id> is replaced in place by
 * that temporary file's content in Base64, so the gateway receives file data instead of
 * references. forceCompleteRequest instead resends one request until the gateway stops answering
 * with an intermediate response or five minutes pass.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateAsyncRpc;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.util.Base64;

@Service
public class StimateAsyncRpcImpl implements StimateAsyncRpc {

  /**
   * Five minutes, i.e. 300000 ms, counted from the start of forceCompleteRequest.
   */
  private static final long FORCE_COMPLETE_RESUME_REQUEST_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

  @Autowired
  private AblGateway gateway;

  @Autowired
  private DeferredFilesManager deferredFilesManager;

  @Override
  public <T extends BaseStimateModel> StimateAsyncResponse<T> resumeRequest(ResumeRequest request) {
    return gateway.resumeRequest(preProcess(request));
  }

  /**
   * Modifies the request's parameters in place and returns the same object.
   */
  private ResumeRequest preProcess(ResumeRequest request) {
    preProcessParams(request.getParams());
    return request;
  }

  /**
   * Рекурсивно заменяет ссылки "deferredFile:<id>" содержимым временного файла в Base64.
   */
  private void preProcessParams(StimateIntermediateResponseParameter params) {
    // Null nodes are left alone; every other node is a map, an array, or a scalar that is read as
    // a string.
    if (params.isNull()) {
      return;
    }
    if (params.isMap()) {
      Map<String, StimateIntermediateResponseParameter> map = params.asMap();
      for (Map.Entry<String, StimateIntermediateResponseParameter> entry : map.entrySet()) {
        preProcessParams(entry.getValue());
      }
    } else if (params.isArray()) {
      List<StimateIntermediateResponseParameter> list = params.asList();
      for (StimateIntermediateResponseParameter item : list) {
        preProcessParams(item);
      }
    } else {
      String stringValue = params.asString();
      if (stringValue.startsWith("deferredFile:")) {
        // For example deferredFile:42 gives the id 42, and that file's bytes, Base64-encoded,
        // replace the whole string value.
        String deferredId = stringValue.substring("deferredFile:".length());
        try {
          byte[] content = deferredFilesManager.getContent(deferredId);
          params.setStringValue(Base64.encode(content));
        } catch (DeferredFileNotFoundException | IOException e) {
          // A missing or unreadable file aborts the whole resume; the cause survives only in the
          // message text.
          throw new RpcException("Ошибка чтения временного файла с идентификатором [" + deferredId + "]: " + e.getMessage());
        }
      }
    }
  }

  @Override
  public void forceCompleteRequest(ResumeRequest request) {
    long s = System.currentTimeMillis();
    // Resends the request as is, without deferred-file expansion and with no pause between calls,
    // until an answer is not intermediate.
    while (gateway.resumeRequest(request).isIntermediateResponse()) {
      // The deadline is checked only after an intermediate answer arrives, so a gateway call
      // already in progress can run past it.
      if (System.currentTimeMillis() - s > FORCE_COMPLETE_RESUME_REQUEST_TIMEOUT) {
        throw new RpcException("Истекло время принудительного завершения \"асинхронного\" запроса с id="
            + request.getContext().getRequestId() + ".");
      }
    }
  }
}
