/*
 * Declares the GWT RPC contract for a user's file store: creating directories and listing,
 * uploading, storing, downloading and deleting files. Clients call it through the Async constant.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.UserFile;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

/**
 * The relative path differs from the interface name, so the server mapping has to follow this
 * annotation, not the type name.
 */
@RemoteServiceRelativePath("FileLinkRpc.rpc")
public interface UserFileRpc extends RemoteService {
    // Client-side proxy; null when not running in the browser
    UserFileRpcAsync Async = (UserFileRpcAsync) (GWT.isClient() ? GWT.create(UserFileRpc.class) : null);

    void createDirectory(UserFile parent, String name);

    void deleteFile(UserFile file);

    /**
     * downloadFile is overloaded to take either a path string or a UserFile, and GWT RPC tells the
     * overloads apart by their parameter types.
     */
    DeferredFileInfo downloadFile(String path);

    DeferredFileInfo downloadFile(UserFile file);

    UserFile[] getUserFiles(UserFile directory, boolean withFiles);

    void putFile(String path, String fileId);

    void uploadFile(UserFile directory, String fileId);
}
