package ru.ralvotec.common.gwt.client.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/** Аннотация для обозначения класса источника свойств веб клиента. */
@Target({ ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface ClientPropertiesSources
{
    /** Источники данных. */
    String[] value() default {};
    
    /** Исключения. */
    String[] exclude() default {};
}
