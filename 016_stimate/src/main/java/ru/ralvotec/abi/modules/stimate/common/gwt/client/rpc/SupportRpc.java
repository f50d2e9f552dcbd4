/*
 * Declares the GWT RPC contract for support requests: sending one, listing existing ones and
 * closing one. Client code reaches it through the Async constant.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.support.model.SupportRequestInfo;
import ru.ralvotec.abi.gateway.support.model.SupportRequestParams;
import ru.ralvotec.abi.gateway.support.model.SupportRequestResponse;

@RemoteServiceRelativePath("StimateCommonRpc.rpc")
public interface SupportRpc extends RemoteService {
    // Client-side proxy; null when not running in the browser
    SupportRpcAsync Async = (SupportRpcAsync) (GWT.isClient() ? GWT.create(SupportRpc.class) : null);

    SupportRequestResponse sendToSupport(SupportRequestParams params);

    /**
     * The two flags are independent booleans, so the server can receive any of their four
     * combinations.
     */
    SupportRequestInfo[] getSupportRequestsList(boolean isNotClosed, boolean isOnlyMy);

    /**
     * status, rating and comment are sent together with requestId in a single call, and one
     * SupportRequestInfo comes back.
     */
    SupportRequestInfo closeSupportRequest(int requestId, int status, int rating, String comment);
}
