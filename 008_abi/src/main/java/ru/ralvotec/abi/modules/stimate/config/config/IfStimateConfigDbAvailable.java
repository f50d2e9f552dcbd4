package ru.ralvotec.abi.modules.stimate.config.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Аннотация для компонентов, которые должны быть созданы только при условии, если существует
 * подключение для подключения к БД конфигурации смет.
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(StimateConfigSpringConfigCondition.class)
public @interface IfStimateConfigDbAvailable {
}
