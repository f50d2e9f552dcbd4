/*
 * Calls DispatchGatewayManager.start with the context's Environment; Spring runs initializers
 * before the context is refreshed, so this happens before its beans are created.
 */
package ru.ralvotec.abi.gateway.impl.com.spring;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;

public class DispatchGatewayManagerApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {


    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        DispatchGatewayManager.start(applicationContext.getEnvironment());
    }
}
