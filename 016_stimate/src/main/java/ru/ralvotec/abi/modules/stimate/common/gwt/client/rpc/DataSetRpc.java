/*
 * GWT-RPC service at DataSetRpc.rpc that fetches the table metadata of the data set at a given
 * path. The Async proxy is built only in client code.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;

@RemoteServiceRelativePath("DataSetRpc.rpc")
public interface DataSetRpc extends RemoteService {

    public static final DataSetRpcAsync Async = GWT.isClient() ? (DataSetRpcAsync) GWT.create(DataSetRpc.class) : null;

    SimpleTableMetadata getDataSetMetadata(String path);

}
