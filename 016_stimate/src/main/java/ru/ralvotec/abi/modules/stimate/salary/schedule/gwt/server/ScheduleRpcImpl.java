/*
 * Server-side handler for the schedule RPC calls, registered as a Spring service. It passes each
 * call's arguments unchanged to the injected ScheduleGateway and returns the gateway's result. It
 * keeps no state besides that gateway, so null or empty arguments behave exactly as the gateway
 * handles them.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.salary.ScheduleGateway;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc.ScheduleRpc;

@Service
public class ScheduleRpcImpl extends BaseRpcServiceImpl implements ScheduleRpc {

    /**
     * Injected by Spring. Every method dereferences it, so the class only works inside the
     * container.
     */
    @Autowired
    private ScheduleGateway gateway;


    @Override
    public SimpleTableMetadata getMetadata() {
        return gateway.getMetadata();
    }

    @Override
    public ParamsMetadata getWorkModeParams(String groupId) {
        return gateway.getWorkModeParams(groupId);
    }

    @Override
    public RecordValueFiltered setParamObjectText(RpcRequest rpcRequest) {
        return gateway.setParamObjectText(rpcRequest);
    }

}
