package ru.ralvotec.abi.modules.security.authz.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builds one permission from resource class, operation and optional id.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface RequiresPermission {
    String resourceClass();

    String operation();

    // An empty id yields a permission without the id segment.
    String id() default ""; // если path-variable - то собирается из метода. Если нет или динамический - то как разрешение для всех
}
