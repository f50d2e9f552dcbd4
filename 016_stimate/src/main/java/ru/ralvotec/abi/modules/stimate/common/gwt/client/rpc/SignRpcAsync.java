package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * Async twin of SignRpc. GWT matches methods by name and types, not by parameter names.
 */
public interface SignRpcAsync {
    /**
     * The third argument corresponds to recordId in SignRpc.
     */
    void deleteSign(String objectType, String objectId, String id, AsyncCallback<StimateAsyncResponse<Void>> callback);

    void getSigns(String objectType, String objectId, AsyncCallback<StimateAsyncResponse<SignInfo[]>> callback);

    void saveSign(String objectType, String objectId, String recordId, String name, String signature, String algName, String certPubKey, AsyncCallback<String> callback);

    /**
     * The two strings map to objectType and objectId, in that order.
     */
    void saveSignAndImageAsFiles(String st, String ssi, AsyncCallback<DeferredFileInfo[]> callback);

    void validateSign(String objectType, String objectId, AsyncCallback<ValidationResult> callback);
}
