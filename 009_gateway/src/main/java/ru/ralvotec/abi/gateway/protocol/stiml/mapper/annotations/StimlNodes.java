package ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * all nodes from current node or from element.nodes() (if value specified)
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimlNodes {
    /**
     * Name of the child holding the items; empty means the items are the children of the current
     * node itself.
     */
    String value() default "";
    /**
     * When non-empty, only items whose name equals this, ignoring case, are kept; empty keeps all
     * children.
     */
    String nodeNames() default "";
}
