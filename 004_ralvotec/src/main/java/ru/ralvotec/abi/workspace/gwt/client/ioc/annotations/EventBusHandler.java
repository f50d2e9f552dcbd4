/*
 * Runtime-retained method annotation whose required value is one GwtEvent subclass, so each use
 * binds a method to exactly one event type.
 */
package ru.ralvotec.abi.workspace.gwt.client.ioc.annotations;

import com.google.gwt.event.shared.GwtEvent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация пометки методов-обработчиков событий
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface EventBusHandler {
    Class<? extends GwtEvent<?>> value();
}
