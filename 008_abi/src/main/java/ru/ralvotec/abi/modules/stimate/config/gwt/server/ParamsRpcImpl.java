/*
 * Server side of the parameters RPC, a lazily initialised Spring service that forwards calls to
 * ParamsGateway. It returns the parameter values grid metadata as given, and returns the data
 * types matching a filter after RecordValueUtils.normalize.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.params.ParamsGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ParamsRpc;
import ru.ralvotec.abi.modules.stimate.utils.RecordValueUtils;

@Service
@Lazy
public class ParamsRpcImpl implements ParamsRpc {

	private final ParamsGateway paramsGateway;

	@Autowired
	public ParamsRpcImpl(ParamsGateway paramsGateway) {
		this.paramsGateway = paramsGateway;
	}

	@Override
	public SimpleTableMetadata getGridMetadata() {
		return paramsGateway.getParamValuesGridMetadata();
	}

	@Override
	public RecordValue[] getDataTypes(String filter) {
		// The filter string is handed to the gateway unchanged.
		RecordValue[] values = paramsGateway.getParamDataTypes(filter);
		return RecordValueUtils.normalize(values);
	}

}
