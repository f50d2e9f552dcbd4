/*
 * A runtime annotation on fields that names the PropertyValueAdapter class for the property's
 * value. It also has a flag whose default is false.
 */
package ru.ralvotec.abi.modules.stimate.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.modules.stimate.config.entity.adapters.property.PropertyValueAdapter;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD})
public @interface PropertyMetadata {
	/* Класс адаптера - для кастомизации адаптеров */
	Class<? extends PropertyValueAdapter> valueAdapter();
	// Stays false unless a field sets it explicitly.
	boolean convertNullEnabled() default false;
}
