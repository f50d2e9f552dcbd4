/*
 * Annotation that gates a Spring configuration class or bean method on SearchEnabledCondition;
 * runtime retention lets Spring read it when deciding what to register.
 */
package ru.ralvotec.abi.modules.search;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Conditional(SearchEnabledCondition.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface IsSearchEnabled {

}
