/*
 * Serves the AdminRpc call for audit options by forwarding one request through the Spring-injected
 * StimateCommonGateway, which must be set before any call.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.server;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.admin.model.AuditOptions;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc.AdminRpc;

@Service
public class AdminRpcImpl implements AdminRpc {

    @Autowired
    private StimateCommonGateway gateway;
    @Override
    public AuditOptions getAuditOptions() {
        // Sends a one-element list holding the audit/GetAuditOptions request and has the gateway
        // return its result as AuditOptions; the third argument is passed as null.
        return gateway.sendCommandsWithResult(AuditOptions.class, Collections.singletonList(
                new RpcRequest("audit", "GetAuditOptions")
        ), null);
    }
}
