/*
 * Callback form of DocumentsConfigRpc, which GWT pairs with it by name. Each method takes the same
 * arguments as its synchronous counterpart, with an AsyncCallback added last. A call returns at
 * once, and the callback later receives either the return value or the failure.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.AssignedDocumentField;

public interface DocumentsConfigRpcAsync {

    void getAssignedFields(int documentTypeId, AsyncCallback<AssignedDocumentField[]> async);

    void getGridMetadata(String entityType, AsyncCallback<SimpleTableMetadata> async);

    void getRecordValuesFromAttributes(RpcRequest request, String entityType, AsyncCallback<RecordValue[]> async);

    void getDocumentConfigProperties(String documentFlowCode, AsyncCallback<DocumentConfigProperty[]> async);

    void saveDocumentConfigProperty(String entityType, boolean partial, DocumentConfigProperty property, AsyncCallback<DocumentConfigProperty> async);

    void getDocCfgPropertiesGridMetadata(AsyncCallback<GridMetadata> documentConfigPropertyStringRecordGridMetadataCallback);
}
