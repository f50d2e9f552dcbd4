package ru.ralvotec.common.gwt.client.rpc.serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Runtime retention keeps the annotation readable by reflection.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface Whitelist {

  /**
   * Include specific class to rpc.
   *
   * @return classes to include.
   */
  Class<?>[] value() default {};

  /**
   * Includes packages to rpc. If array empty, than all classes will be
   * included.
   *
   * @return package prefixes to include.
   */
  String[] include() default {};
}
