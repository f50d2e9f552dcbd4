/*
 * Runtime marker for types; the repository scan in DataSpringConfig excludes interfaces that carry
 * it, so no repository bean is created for them.
 */
package ru.ralvotec.abi.data.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NoDefaultRepository {

}
