/*
 * Runtime-retained type annotation that names a single associated class through its required
 * value.
 */
package ru.ralvotec.abi.common.gwt.client.mvvm.binding;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BindModel {
    Class<?> value();
}
