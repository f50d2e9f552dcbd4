/*
 * Contract for schedule work: grid metadata, work-mode parameters for a group, and setting a
 * parameter's object text from an RpcRequest, which returns a RecordValueFiltered result.
 */
package ru.ralvotec.abi.gateway.salary;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;

public interface ScheduleGateway {

	SimpleTableMetadata getMetadata();
	ParamsMetadata getWorkModeParams(String groupId);
	RecordValueFiltered setParamObjectText(RpcRequest request);
}
