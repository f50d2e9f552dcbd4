/*
 * Marks a module class with the modules it depends on, given by class and optionally by id, and
 * keeps this at runtime.
 */
package ru.ralvotec.workspace.module.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.ralvotec.workspace.module.WorkspaceServerModule;

/**
 * Аннотация указывает, что модуль является зависимым от других модулей
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DependsOn {

  // This has no default, so it must be given, even as {}.
  Class<? extends WorkspaceServerModule>[] value();

  String[] ids() default {};
}
