/*
 * Gives the callback form of UserFileRpc used by client code. Each method adds an AsyncCallback of
 * the synchronous return type, with Void for the operations that return nothing.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.UserFile;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface UserFileRpcAsync {
    void createDirectory(UserFile parent, String name, AsyncCallback<Void> callback);

    void deleteFile(UserFile file, AsyncCallback<Void> callback);

    /**
     * Both downloadFile overloads have to exist here as well, one for each synchronous overload.
     */
    void downloadFile(String path, AsyncCallback<DeferredFileInfo> callback);

    void downloadFile(UserFile file, AsyncCallback<DeferredFileInfo> callback);

    void getUserFiles(UserFile directory, boolean withFiles, AsyncCallback<UserFile[]> callback);

    void putFile(String path, String fileId, AsyncCallback<Void> callback);

    void uploadFile(UserFile directory, String fileId, AsyncCallback<Void> callback);
}
