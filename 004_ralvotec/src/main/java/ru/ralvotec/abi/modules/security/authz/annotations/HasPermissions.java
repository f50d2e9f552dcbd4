/*
 * Runtime-visible type annotation naming a security class and the operation codes used for reading
 * and modifying it.
 */
package ru.ralvotec.abi.modules.security.authz.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
@Documented
public @interface HasPermissions {
    // todo must be optional
    String securityClassName() default "";

    /**
     * The operation defaults are the short codes from Permissions, "r" here and "m" below.
     */
    String readOperation() default Permissions.OP_READ;


    String modifyOperation() default Permissions.OP_MODIFY;
}
