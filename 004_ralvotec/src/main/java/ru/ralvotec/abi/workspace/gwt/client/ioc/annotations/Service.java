/*
 * JSR-330 scope annotation for types; the workspace application scoped context handles it, giving
 * these beans the same lifetime.
 */
package ru.ralvotec.abi.workspace.gwt.client.ioc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface Service {
}
