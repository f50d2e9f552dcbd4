package ru.ralvotec.rest.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Meta-annotated with a GET RequestMapping, so annotated handlers match only GET requests on the
 * given paths.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping(method = RequestMethod.GET)
public @interface Get {

  /**
   * @return Resource path (without globals path)
   */
  @AliasFor(
      annotation = RequestMapping.class,
      attribute = "path")
  String[] value() default {};
}
