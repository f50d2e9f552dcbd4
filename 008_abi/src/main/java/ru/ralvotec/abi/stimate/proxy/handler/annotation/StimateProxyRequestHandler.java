/*
 * Meta-annotation for proxy request handlers. It makes the annotated class a Spring component that
 * is created only when stimate.proxy.enabled is "true". Runtime retention lets Spring read it.
 */
package ru.ralvotec.abi.stimate.proxy.handler.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.stimate.proxy.StimateProxyProperties;

@Retention(RetentionPolicy.RUNTIME)
@Component
@ConditionalOnProperty(name = StimateProxyProperties.ENABLED, havingValue = "true")
public @interface StimateProxyRequestHandler {
}
