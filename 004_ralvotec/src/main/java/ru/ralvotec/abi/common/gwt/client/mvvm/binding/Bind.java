/*
 * Runtime-retained marker for fields and methods, with an optional string value and a list of
 * event classes, both empty by default.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm.binding;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Bind {
    String value() default "";
    Class<?>[] events() default {};
}
