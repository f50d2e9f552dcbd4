/*
 * GWT-RPC service at SignRpc.rpc for signatures on objects. It lists, saves, deletes and validates
 * them, and returns a signature and its image as deferred file descriptors. Object content and
 * signatures travel as Base64 strings, and deleteSign and getSigns wrap their results in
 * StimateAsyncResponse.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.audit.model.SignInfo;
import ru.ralvotec.abi.gateway.audit.model.ValidationResult;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("SignRpc.rpc")
public interface SignRpc extends RemoteService {

    /**
     * Created only when GWT.isClient() is true; server code sees null.
     */
    public static final SignRpcAsync Async = GWT.isClient() ? (SignRpcAsync) GWT.create(SignRpc.class) : null;

    StimateAsyncResponse<Void> deleteSign(String id, String state, String token);

    StimateAsyncResponse<SignInfo[]> getSigns(String id, String objType);

    String saveSign(String objId, String objType, String notes, String objBase64, String signBase64, String token, String options);

    DeferredFileInfo[] saveSignAndImageAsFiles(String id, String fileName);

    ValidationResult validateSign(String signId, String objBase64);

}
