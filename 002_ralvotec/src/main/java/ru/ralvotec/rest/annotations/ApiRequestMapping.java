package ru.ralvotec.rest.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This annotation marks controller as an REST API provider.
 * This provider, accoring to REST concept should use {@link PathVariable}
 * in {@link RequestMapping#value()} values for resource identification.
 * At this way URL path mapping use following annotations:
 * <ul>
 * <li>{@link Head} to return main application info</li>
 * <li>{@link Options} to return available options for current controller</li>
 * <li>{@link Get} to return resources</li>
 * <li>{@link Post} to create resources</li>
 * <li>{@link Put} to update resources or create them with preassigned ID</li>
 * <li>{@link Delete} to delete resources</li>
 * </ul>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping
public @interface ApiRequestMapping {

  // Path prefix constant for API controllers; this annotation itself does not apply it to the
  // mapping.
  public static final String PREFIX = "api";

  /**
   * @return Resource path (without globals path)
   */
  @AliasFor(
      annotation = RequestMapping.class,
      attribute = "path")
  String[] value() default {};
}
