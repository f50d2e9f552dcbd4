/*
 * Plugs RpcProxyCreator into GWT's service proxy generation, so each remote service proxy gets the
 * whitelist roots and the RpcServiceProxy supertype.
 */
package ru.ralvotec.common.gwt.rebind.rpc;

import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.user.rebind.rpc.ProxyCreator;
import com.google.gwt.user.rebind.rpc.ServiceInterfaceProxyGenerator;

public class RpcServiceProxyGenerator extends ServiceInterfaceProxyGenerator {

    @Override
    protected ProxyCreator createProxyCreator(JClassType remoteService) {
        return new RpcProxyCreator(remoteService);
    }
}
