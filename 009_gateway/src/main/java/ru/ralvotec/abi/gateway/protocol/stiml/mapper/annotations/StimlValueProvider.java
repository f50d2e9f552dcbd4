/*
 * Runtime field annotation naming a NodeValueProvider class, the kind of component
 * DefaultNodeMapper asks for a field's raw value from a node.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.NodeValueProvider;

/**
 * Value provider
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlValueProvider {
    Class<? extends NodeValueProvider> value();
}
