package ru.ralvotec.abi.modules.stimate.config.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Аннотация для методов сервисных компонентов, которые работают с сущностями из текущей конфигурации приложения.
 * <p/>
 * Транзакции выполняются менеджером транзакций stimateConfigTm.
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Transactional("stimateConfigTm")
public @interface StimateConfigTransactional {
}
