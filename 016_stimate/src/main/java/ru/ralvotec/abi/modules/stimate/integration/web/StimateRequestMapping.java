/*
 * Route annotation whose value is an alias for the @RequestMapping path. Its placement on a type
 * is what the Stimate handler mapping checks when it decides to prefix that type's methods with
 * the base path.
 */
package ru.ralvotec.abi.modules.stimate.integration.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Runtime retention lets AnnotationUtils find the annotation while mappings are being built.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping
public @interface StimateRequestMapping {
	/**
	 * Path of the mapping, placed under the integration base path.
	 */
	@AliasFor(annotation = RequestMapping.class, attribute = "path")
	String[] value() default {};
}
