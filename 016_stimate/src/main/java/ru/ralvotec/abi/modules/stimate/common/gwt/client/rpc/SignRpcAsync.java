/*
 * Asynchronous mirror of SignRpc for browser code. Each method repeats the service's parameters in
 * order and ends with an AsyncCallback typed with the service's return value, so saveSign reports
 * a String and validateSign a ValidationResult; both interfaces must change together.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface SignRpcAsync {
    void deleteSign(String id, String state, String token, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void getSigns(String id, String objType, AsyncCallback<StimateAsyncResponse<SignInfo[]>> callback);

    void saveSign(String objId, String objType, String notes, String objBase64, String signBase64, String token, String options, AsyncCallback<String> callback);

    void saveSignAndImageAsFiles(String id, String fileName, AsyncCallback<DeferredFileInfo[]> callback);

    void validateSign(String signId, String objBase64, AsyncCallback<ValidationResult> callback);
}
