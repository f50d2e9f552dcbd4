/*
 * Resolves a service instance from the Errai IOC container by the type it is registered under.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.common.base.Preconditions;

import org.jboss.errai.ioc.client.container.IOC;
import org.jboss.errai.ioc.client.container.SyncBeanDef;

public class ServicesRegistry {

    private ServicesRegistry() {

    }

    public static <T> T get(final Class<T> serviceInterface) {
        // A null type fails at once with NullPointerException, before any container lookup.
        Preconditions.checkNotNull(serviceInterface);
        SyncBeanDef<T> serviceBean = IOC.getBeanManager().lookupBean(serviceInterface);
        return serviceBean.getInstance();
    }

}
