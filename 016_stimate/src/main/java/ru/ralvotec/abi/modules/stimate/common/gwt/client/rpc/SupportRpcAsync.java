/*
 * Gives the callback form of SupportRpc used by client code. Each method keeps its twin's name and
 * parameters and adds an AsyncCallback of the twin's return type.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;

public interface SupportRpcAsync {
    void sendToSupport(SupportRequestParams params, AsyncCallback<SupportRequestResponse> callback);

    /**
     * The list result reaches the callback as a SupportRequestInfo array.
     */
    void getSupportRequestsList(boolean isNotClosed, boolean isOnlyMy, AsyncCallback<SupportRequestInfo[]> callback);

    void closeSupportRequest(int requestId, int status, int rating, String comment, AsyncCallback<SupportRequestInfo> callback);
}
