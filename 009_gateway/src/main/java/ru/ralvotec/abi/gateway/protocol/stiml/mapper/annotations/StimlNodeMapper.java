/*
 * Runtime annotation, allowed on types and fields, that names a NodeMapper implementation class.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.NodeMapper;

/**
 * Node mapper
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlNodeMapper {
    // Class object, not an instance, of the chosen NodeMapper.
    Class<? extends NodeMapper> value();
}
