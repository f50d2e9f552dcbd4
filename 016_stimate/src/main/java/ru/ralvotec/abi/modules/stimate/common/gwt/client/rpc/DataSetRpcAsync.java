/*
 * Callback form of DataSetRpc; the callback receives the SimpleTableMetadata that
 * getDataSetMetadata returns.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

public interface DataSetRpcAsync {
    void getDataSetMetadata(String path, AsyncCallback<SimpleTableMetadata> callback);

}
