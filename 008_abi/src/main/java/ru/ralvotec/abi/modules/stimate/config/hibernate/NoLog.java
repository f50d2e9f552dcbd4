/*
 * Runtime marker on an entity class that makes HibernateEventListener skip its changes.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface NoLog {

}
