package ru.ralvotec.abi.gateway.impl.com.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для маркировки методов com-сервера смет, реализующих асинхронный
 * вызов
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StimateAsync {
	/**
	 * Признак того, что не требуется обрабатывать результат асинхронного вызова,
	 * например, если нет поддержки серверных сообщений com-сервером смет.
	 */
	boolean ignoreResponse() default false;
}
