/*
 * Server side of the document configuration RPC, a lazily initialised Spring service that forwards
 * calls to DocCfgGateway and returns their results. Record values for attribute lookups go through
 * RecordValueUtils.normalize before reaching the client. Metadata and properties are returned
 * exactly as the gateway gives them.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.doccfg.DocCfgGateway;
import ru.ralvotec.abi.gateway.doccfg.model.DocumentConfigProperty;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.AssignedDocumentField;
import ru.ralvotec.abi.modules.stimate.utils.RecordValueUtils;

@Service
@Lazy
public class DocumentsConfigRpcImpl implements DocumentsConfigRpc {

	/**
	 * Injected through the constructor and used by every method except getAssignedFields.
	 */
	private final DocCfgGateway docCfgGateway;

	@Autowired
	public DocumentsConfigRpcImpl(DocCfgGateway docCfgGateway) {
		this.docCfgGateway = docCfgGateway;
	}

	@Override
	public AssignedDocumentField[] getAssignedFields(int documentConfigId) {
		//TODO заглушка, всегда возвращает пустой массив
		List<AssignedDocumentField> result = new ArrayList<>();
		return result.toArray(new AssignedDocumentField[result.size()]);
	}

	@Override
	public SimpleTableMetadata getGridMetadata(String objType) {
		return docCfgGateway.getMetadata(objType);
	}

	@Override
	public RecordValue[] getRecordValuesFromAttributes(RpcRequest request, String query) {
		RecordValue[] values = docCfgGateway.getRecordValuesFromAttributes(request, query);
		// The gateway's raw values are normalised here, the same step ParamsRpcImpl applies to
		// parameter data types.
		return RecordValueUtils.normalize(values);
	}

	@Override
	public GridMetadata getDocCfgPropertiesGridMetadata() {
		return docCfgGateway.getDocCfgPropertiesGridMetadata();
	}

	@Override
	public DocumentConfigProperty[] getDocumentConfigProperties(String docCfgId) {
		return docCfgGateway.getDocumentConfigProperies(docCfgId);
	}

	@Override
	public DocumentConfigProperty saveDocumentConfigProperty(String docCfgId, boolean textChanged, DocumentConfigProperty property) {
		// The textChanged flag and the property are passed on unchanged; the returned property is
		// whatever the gateway yields from saving.
		return docCfgGateway.saveDocumentConfigProperty(docCfgId, textChanged, property);
	}

}
