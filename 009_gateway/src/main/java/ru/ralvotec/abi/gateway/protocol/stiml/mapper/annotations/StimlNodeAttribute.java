/*
 * Chooses which node attribute a scalar field is read from.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * from attribute
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlNodeAttribute {
    /**
     * Empty means the field name is matched case-insensitively.
     */
    String value() default "";
    /**
     * True reads the raw value.
     */
    boolean attrValue() default false;
}
