/*
 * Runtime-retained method annotation with one required string element, viewType, that has no
 * default value.
 */
package ru.ralvotec.abi.workspace.gwt.client.ioc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация фабрики наполнения рабочей области
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface ContentProvider {
    String viewType();
}
