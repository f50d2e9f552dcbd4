/*
 * A runtime type annotation that names the DAO class for the annotated type. It has no default, so
 * every use must give one.
 */
package ru.ralvotec.abi.modules.stimate.entity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface EntityDAO {
	Class<? extends ru.ralvotec.abi.modules.stimate.config.entity.dao.EntityDAO<?>> value();
}
