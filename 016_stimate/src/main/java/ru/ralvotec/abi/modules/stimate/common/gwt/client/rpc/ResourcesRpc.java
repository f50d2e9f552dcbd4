/*
 * GWT-RPC service, served at StimateResourcesRpc.rpc, that returns the image count for a set
 * within a configuration. Async is null off the client.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("StimateResourcesRpc.rpc")
public interface ResourcesRpc extends RemoteService {

    public static final ResourcesRpcAsync Async = GWT.isClient() ? (ResourcesRpcAsync) GWT.create(ResourcesRpc.class) : null;

    int getImagesCount(String configId, String setId);

}
