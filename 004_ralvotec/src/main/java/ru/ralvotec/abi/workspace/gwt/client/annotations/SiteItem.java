/*
 * Runtime-retained, documented annotation for types that declares one required string value and
 * seven optional settings, each with a default, so an annotated type needs to give only value.
 */
package ru.ralvotec.abi.workspace.gwt.client.annotations;

import com.google.gwt.resources.client.ClientBundle;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SiteItem {

	String value();

	String title() default "";

	// Defaults to "root", unlike title and icon, which default to an empty string.
	String parentId() default "root";

	boolean closable() default true;

	String[] permissions() default {};

	Class<? extends ClientBundle>[] resources() default {};
	
	String icon() default "";
	
	boolean disableNavigationItemCheckTokenParams() default false;

}
