/*
 * Checks permissions on classifier table commands before a TableGateway method runs, as a listener
 * on gateway calls. It finds every RpcRequest among the call's arguments and, for clsbook
 * HandleTable requests with a command, asserts the create, delete, update or read permission for
 * the request's ObjType. The after-call and async-response hooks do nothing.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.server;

import java.lang.reflect.Method;
import java.util.Collection;

import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.common.TableGateway;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.impl.com.AbstractGatewayListener;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.impl.com.annotations.StimateAsync;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.common.shared.util.SafeUtils;

@Component
public class ClassifiersGatewayInvokationListener extends AbstractGatewayListener {

    @Override
    public void beforeServiceMethod(Method method, Object[] args) {
        // Calls on any other gateway are skipped, so requests sent through other gateways get no
        // permission check here.
        if (!TableGateway.class.isAssignableFrom(method.getDeclaringClass())) return;
        boolean async = method.getAnnotation(StimateAsync.class) != null;
        // Requests are found in three argument shapes: a single RpcRequest, an RpcRequest array,
        // or the RpcRequest elements of a Collection. Other arguments, including nested
        // collections, are not examined.
        for (Object arg : args)
            if (arg instanceof RpcRequest)
                preProcessRequest((RpcRequest) arg, async);
            else if (arg instanceof RpcRequest[])
                preProcessRequests((RpcRequest[]) arg, async);
            else if (arg instanceof Collection) {
                Collection<?> collection = (Collection<?>)arg;
                for (Object object : collection)
                    if (object instanceof RpcRequest)
                        preProcessRequest((RpcRequest) object, async);
            }
    }

    @Override
    public void afterServiceMethod(Method method, Object[] args, Object result) {
    }

    @Override
    public <T> void afterTerminalAsyncResponse(StimateAsyncCallContext ctx, Method endMethod, StimateResponse response, StimateAsyncResponse<T> asyncResponse) {
    }

    /**
     * Wraps a single request in an array so that one and many requests follow the same path.
     */
    private void preProcessRequest(RpcRequest rpcRequest, boolean async) {
        preProcessRequests(new RpcRequest[] {rpcRequest}, async);
    }

    private void preProcessRequests(RpcRequest[] rpcRequests, boolean async) {
        for (RpcRequest rpcRequest : rpcRequests) {
            // Only clsbook HandleTable requests that carry a command are checked; any other
            // request passes through.
            if ("clsbook".equals(rpcRequest.getModule()) && "HandleTable".equals(rpcRequest.getToken())
                    && rpcRequest.getCommand() != null) {
                // ObjType is read from the request parameters and converted with
                // SafeUtils.toString before it is used to build the permission name.
                String objType = SafeUtils.toString(rpcRequest.getParameters().get("ObjType"));
                // CreateRecord and CreateRecordCopy both need create permission. Command names not
                // listed in this chain get no check.
                if ("CreateRecord".equals(rpcRequest.getCommand().getCommandName()) ||
                        "CreateRecordCopy".equals(rpcRequest.getCommand().getCommandName())) {
                    ServerSecurity.get().assertPermissions(new String[]{StimatePermissions.create(objType)});
                } else if ("DeleteRecord".equals(rpcRequest.getCommand().getCommandName())) {
                    ServerSecurity.get().assertPermissions(new String[]{StimatePermissions.delete(objType)});
                } else if ("PostRecord".equals(rpcRequest.getCommand().getCommandName())) {
                    ServerSecurity.get().assertPermissions(new String[]{StimatePermissions.update(objType)});
                } else if ("GetRecords".equals(rpcRequest.getCommand().getCommandName())) {
                    ServerSecurity.get().assertPermissions(new String[]{StimatePermissions.read(objType)});
                }
            }

        }
    }
    
}
