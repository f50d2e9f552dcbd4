package ru.ralvotec.abi.data.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import ru.ralvotec.abi.data.validation.validators.CheckUniqueKeysValidator;

/**
 * Checks against the database that the entity's fields marked {@link Unique} hold values no other
 * row of the entity's table has.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckUniqueKeysValidator.class)
public @interface CheckUniqueKeys {

	String message() default "Значение должно быть уникальным";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * Marks a field whose value must be unique; value is the message for a clash (the
	 * constraint's message when empty).
	 */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Unique {
		String value() default "";
	}
}
