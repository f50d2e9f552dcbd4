/*
 * Callback twin of ParamsRpc: each call returns at once and delivers its result or failure to the
 * trailing AsyncCallback.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public interface ParamsRpcAsync {

    void getGridMetadata(AsyncCallback<SimpleTableMetadata> callback);

    void getDataTypes(final String typeName, AsyncCallback<RecordValue[]> callback);
}
