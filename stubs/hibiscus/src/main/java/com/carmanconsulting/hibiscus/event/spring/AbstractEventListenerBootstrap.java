/*
 * Stand-in for the hibiscus library (Hibernate events for Spring beans), which no Maven
 * repository serves: only the members this project calls, written from its callers.
 */
package com.carmanconsulting.hibiscus.event.spring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import com.carmanconsulting.hibiscus.event.annotation.OnEvent;

/**
 * Once all singletons exist, finds the bean methods annotated with {@link OnEvent} and appends
 * each, as a listener of its event type, to the registry that the subclass supplies.
 */
public abstract class AbstractEventListenerBootstrap implements ApplicationContextAware, SmartInitializingSingleton {

    private ApplicationContext applicationContext;

    protected abstract EventListenerRegistry getEventListenerRegistry();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        EventListenerRegistry registry = getEventListenerRegistry();
        for (String name : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(name);
            if (type == null) {
                continue;
            }
            for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(type))) {
                OnEvent onEvent = AnnotationUtils.findAnnotation(method, OnEvent.class);
                if (onEvent != null) {
                    Object bean = applicationContext.getBean(name);
                    ReflectionUtils.makeAccessible(method);
                    onEvent.value().appendListener(registry, event -> invoke(bean, method, event));
                }
            }
        }
    }

    private static void invoke(Object bean, Method method, Object event) {
        try {
            method.invoke(bean, event);
        } catch (InvocationTargetException e) {
            ReflectionUtils.rethrowRuntimeException(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
