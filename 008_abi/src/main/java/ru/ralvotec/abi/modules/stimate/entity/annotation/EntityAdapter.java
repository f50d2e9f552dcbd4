/*
 * A runtime-visible annotation on a type that names the adapter class to use, DefaultEntityAdapter
 * unless one is set. It also carries a record title, an empty string by default.
 */
package ru.ralvotec.abi.modules.stimate.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.modules.stimate.config.entity.adapters.DefaultEntityAdapter;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface EntityAdapter {
	// Fully qualified because this annotation already takes the simple name EntityAdapter.
	Class<? extends ru.ralvotec.abi.modules.stimate.config.entity.adapters.EntityAdapter> value() 
		default DefaultEntityAdapter.class;

	String recordTitle() default "";
}
