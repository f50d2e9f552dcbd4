/*
 * Marks methods that need a dispatch gateway client on the current thread; shouldCloseSession
 * tells the advice whether the installing call closes the session afterwards.
 */
package ru.ralvotec.abi.gateway.impl.com.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DispatchGatewayRequiring {
	boolean shouldCloseSession() default true;
}
