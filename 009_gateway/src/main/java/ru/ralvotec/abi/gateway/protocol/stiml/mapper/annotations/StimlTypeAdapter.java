/*
 * Runtime field annotation naming a TypeAdapter class, the kind of converter DefaultNodeMapper
 * applies to a provided value before it sets the field.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters.TypeAdapter;

/**
 * Type adapter
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlTypeAdapter {
    Class<? extends TypeAdapter<?>> value();
}
