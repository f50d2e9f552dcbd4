package ru.ralvotec.abi.modules.sandbox.gwt.client.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation is used to provide discovery mechanism for TestView(s)
 * 
 * @deprecated
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Deprecated
public @interface TestView {
	// Not read by any of the code here.
	public boolean value() default false;
}
