/*
 * Ties the dispatch gateway to the web application lifecycle. The gateway starts before the Spring
 * root context is built and stops only after that context is closed, so the context's beans span a
 * period when the gateway runs.
 */
package ru.ralvotec.abi.web.listeners;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;

public class AbiContextLoaderListener extends ContextLoaderListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        DispatchGatewayManager.start();
        super.contextInitialized(event);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        super.contextDestroyed(event);
        DispatchGatewayManager.stop();
    }
}
