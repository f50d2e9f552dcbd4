/*
 * Stand-in for the hibiscus library (Hibernate events for Spring beans), which no Maven
 * repository serves: only the members this project calls, written from its callers.
 */
package com.carmanconsulting.hibiscus.event.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.carmanconsulting.hibiscus.event.types.EventTypeEnum;

/**
 * Marks a bean method (one parameter: the Hibernate event) as a listener of the given event type.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnEvent {
    EventTypeEnum value();
}
