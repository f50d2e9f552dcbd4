/*
 * Runtime-retained annotation for types or methods that carries a list of permission strings.
 */
package ru.ralvotec.abi.modules.security.authz.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface RequiresPermissions {
    // Has no default, so every use must list its permissions explicitly.
    String[] value();
}
