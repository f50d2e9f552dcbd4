/*
 * Builds, as a Spring factory bean, a JDK dynamic proxy for DispatchGatewayClient that holds no
 * client itself. Each call is forwarded to whatever DispatchGatewayClientManager.get() returns at
 * call time, so one injected bean can serve whichever client is installed when it is used. equals
 * and hashCode work on the proxy's own identity and never consult the manager. toString answers
 * even while no client is installed, but any other method called before installation fails with
 * IllegalStateException.
 */
package ru.ralvotec.abi.gateway.impl.com.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;

import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClient;
import ru.ralvotec.abi.gateway.impl.com.DispatchGatewayClientManager;
import ru.ralvotec.common.util.Exceptions;

/**
 * Фабрика создания DispatchGatewayClient из контекста Spring
 *
 */
public class DispatchGatewayClientFactoryBean extends AbstractFactoryBean<DispatchGatewayClient>{

    /**
     * Identity methods are checked first, so the proxy can be compared or stored in hash
     * collections before any client is installed.
     */
    private InvocationHandler handler = new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ( ReflectionUtils.isEqualsMethod(method) ) {
                // True only for this very proxy; two proxy instances are never equal, even when
                // both forward to the same client.
                return (proxy == args[0]);
            }
            if ( ReflectionUtils.isHashCodeMethod(method) ) {
                return System.identityHashCode(proxy);
            }
            // While no client is installed, toString describes the early proxy instead of
            // throwing, so logging the bean does not fail; once a client is installed, toString is
            // forwarded like any other method.
            if ( !DispatchGatewayClientManager.isInstalled() && ReflectionUtils.isToStringMethod(method) ) {
                return "Early singleton proxy for interfaces " + ObjectUtils.nullSafeToString(getEarlySingletonInterfaces());
            }

            if ( !DispatchGatewayClientManager.isInstalled() ) {
                throw new IllegalStateException(
                        "Method ["+method+"] invocation error. DispatchGatewayClient is not installed in thread local cotext."
                                + " If you use declarative dispatch gateway client injection, then check for DispatchGatewayRequiring annotation"
                                + " on gateway method"
                );
            }

            try {
                return method.invoke(DispatchGatewayClientManager.get(), args);
            } catch( InvocationTargetException e ) {
                // Rethrows what Exceptions.unwrap yields for the target's exception instead of the
                // reflection wrapper.
                throw Exceptions.unwrap(e);
            }
        }
    };

    @Override
    public Class<?> getObjectType() {
        return DispatchGatewayClient.class;
    }

    @Override
    protected DispatchGatewayClient createInstance() throws Exception {
        // The proxy implements only DispatchGatewayClient, and every instance shares the single
        // handler above.
        return (DispatchGatewayClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DispatchGatewayClient.class }, handler);
    }
}
