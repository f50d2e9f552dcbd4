package ru.ralvotec.abi.modules.stimate.config.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

/**
 * Аннотация для сервисных компонентов, которые работают с данными конфигурации смет.
 *
 */
@Service
@IfStimateConfigDbAvailable
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimateConfigService {
}
