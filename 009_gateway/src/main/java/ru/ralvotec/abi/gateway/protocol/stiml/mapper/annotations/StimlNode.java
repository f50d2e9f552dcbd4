/*
 * Runtime field annotation naming a child node that DefaultNodeMapper reads the field from.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * from node or children
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlNode {
    /**
     * Child name passed to StimlNodeUtils.findChild.
     */
    String value();
}
