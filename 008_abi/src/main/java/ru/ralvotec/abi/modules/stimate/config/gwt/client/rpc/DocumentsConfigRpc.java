/*
 * Declares the server-side contract for document configuration as a GWT remote service. It covers
 * the fields assigned to a document type, grid metadata, record values built from attributes, and
 * loading or saving document configuration properties by codename. Client code calls it through
 * the Async proxy and the matching DocumentsConfigRpcAsync methods.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.AssignedDocumentField;

@RemoteServiceRelativePath("DocumentsConfigRpc.rpc")
public interface DocumentsConfigRpc extends RemoteService {
    /**
     * GWT builds this proxy only when the code runs as compiled client code. On the server or in a
     * plain JVM the field is null, so only client code may call through it.
     */
    DocumentsConfigRpcAsync Async = GWT.isClient() ? GWT.create(DocumentsConfigRpc.class) : null;

    AssignedDocumentField[] getAssignedFields(final int documentTypeId);

    SimpleTableMetadata getGridMetadata(final String entityType);

    RecordValue[] getRecordValuesFromAttributes(final RpcRequest request, final String codename);

    GridMetadata getDocCfgPropertiesGridMetadata();

    DocumentConfigProperty[] getDocumentConfigProperties(final String codename);

    DocumentConfigProperty saveDocumentConfigProperty(final String codename, final boolean partial,
                                                      final DocumentConfigProperty property);
}
