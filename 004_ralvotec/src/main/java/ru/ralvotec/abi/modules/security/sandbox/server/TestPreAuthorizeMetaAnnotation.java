package ru.ralvotec.abi.modules.security.sandbox.server;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Тестовая мета-аннотация: проверка разрешения задается через {@link PreAuthorize} на аннотации.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreAuthorize("hasPermissions('sandbox:r')")
public @interface TestPreAuthorizeMetaAnnotation {
}
