/*
 * Extends GWT's RPC proxy creation so that generated service proxies extend RpcServiceProxy and
 * extra types can be sent to the browser. Before the default roots are added, each subtype of
 * SerializationPolicyExtender whose Whitelist annotation matches this service interface adds its
 * listed classes as root types for the server-to-browser serializer. If a listed class is missing
 * from the client type oracle, the compilation stops.
 */
package ru.ralvotec.common.gwt.rebind.rpc;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.user.client.rpc.impl.RemoteServiceProxy;
import com.google.gwt.user.rebind.rpc.ProxyCreator;
import com.google.gwt.user.rebind.rpc.SerializableTypeOracleBuilder;

import ru.ralvotec.common.gwt.client.rpc.RpcServiceProxy;
import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyExtender;
import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyUtils;
import ru.ralvotec.common.gwt.client.rpc.serialization.Whitelist;

public class RpcProxyCreator extends ProxyCreator {
    public RpcProxyCreator(final JClassType serviceIntf) {
        super(serviceIntf);
    }

    private void customizeSerializationPolicy(TreeLogger logger,
                                              TypeOracle typeOracle,
                                              SerializableTypeOracleBuilder typesSentToBrowserBuilder) throws UnableToCompleteException {
        // If the extender type is absent from the client code base, no types are added.
        final JClassType extenderType = typeOracle.findType(SerializationPolicyExtender.class.getName());
        if (extenderType != null) {
            for (JClassType extender : extenderType.getSubtypes()) {
                Whitelist whitelist = extender.getAnnotation(Whitelist.class);
                // Subtypes without the annotation are skipped; SerializationPolicyUtils decides
                // the match from the annotation and the service interface's qualified source name.
                if ((whitelist != null) && SerializationPolicyUtils.isWitelisted(whitelist,
                                                                                 serviceIntf.getQualifiedSourceName())) {
                    for (Class<?> whitelisted : whitelist.value()) {
                        // The lookup uses the canonical name, which has dots for nested classes as
                        // the type oracle expects.
                        JClassType whitelistedType = typeOracle.findType(whitelisted.getCanonicalName());
                        if (whitelistedType == null) {
                            logger.log(TreeLogger.Type.ERROR,
                                       String.format("Whitelisted type [%s] not found in client code base",
                                                     whitelisted.getName()));
                            throw new UnableToCompleteException();
                        }
                        // Only the to-browser builder receives these types, so they become
                        // serializable in responses but not in calls from the browser.
                        typesSentToBrowserBuilder.addRootType(logger,
                                                              whitelistedType);
                    }
                }
            }
        }
    }

    @Override
    protected Class<? extends RemoteServiceProxy> getProxySupertype() {
        // Generated proxies extend this class instead of the default RemoteServiceProxy.
        return RpcServiceProxy.class;
    }

    @Override
    protected void addRoots(TreeLogger logger,
                            TypeOracle typeOracle,
                            SerializableTypeOracleBuilder typesSentFromBrowserBuilder,
                            SerializableTypeOracleBuilder typesSentToBrowserBuilder) throws UnableToCompleteException {
        // Whitelisted roots go in before the roots that the superclass adds.
        customizeSerializationPolicy(logger,
                                     typeOracle,
                                     typesSentToBrowserBuilder);
        super.addRoots(logger,
                       typeOracle,
                       typesSentFromBrowserBuilder,
                       typesSentToBrowserBuilder);
    }
}
