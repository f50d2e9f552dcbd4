/*
 * Remote service for parameter settings with two calls: one returns grid metadata, and the other
 * returns data-type record values for a type name. Client code reaches it through the Async proxy.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@RemoteServiceRelativePath("ParamsRpc.rpc")
public interface ParamsRpc extends RemoteService {
    ParamsRpcAsync Async = GWT.isClient() ? GWT.create(ParamsRpc.class) : null;

    SimpleTableMetadata getGridMetadata();

    RecordValue[] getDataTypes(final String typeName);
}
