package ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Признак того, что элемент является представлением для тестирования
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface TestView {
  /**
   * Флаг представления, по умолчанию <code>false</code>
   */
  public boolean value() default false;
}
