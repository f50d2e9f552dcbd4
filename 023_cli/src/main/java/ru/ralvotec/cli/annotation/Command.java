/*
 * Declares an annotation that attaches a command name, plus an optional short name, description
 * and argument settings, to a type.
 */
package ru.ralvotec.cli.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only type declarations can carry it, and runtime retention keeps its values readable through
 * reflection.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
	String name();
	String shortName() default "";
	String description() default "";
	String argName() default "";
	boolean argIsOptional() default false;
}
