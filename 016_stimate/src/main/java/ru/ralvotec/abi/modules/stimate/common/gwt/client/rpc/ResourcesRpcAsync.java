/*
 * Callback form of ResourcesRpc; the int count arrives boxed as an Integer.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ResourcesRpcAsync {
    void getImagesCount(String configId, String setId, AsyncCallback<Integer> callback);
}
