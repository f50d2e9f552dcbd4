/*
 * Turns a permission annotation on a method or class into one pre-invocation attribute holding a
 * SpEL expression, which WorkspaceMethodSecurityExpressionHandler later evaluates. The annotations
 * are tried in a fixed order: RequiresPermissions, then RequiresAnyPermission, then
 * RequiresPermission. The first one found wins. A target with none of them yields null, and the
 * base class then falls back to the next place it searches.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.method.AbstractFallbackMethodSecurityMetadataSource;
import org.springframework.security.access.prepost.PrePostInvocationAttributeFactory;

import ru.ralvotec.abi.modules.security.authz.annotations.RequiresAnyPermission;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermission;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.security.authz.permission.Permissions;

/**
 * Источник правил защиты методов по аннотациям {@link RequiresPermissions}, {@link RequiresAnyPermission} и
 * {@link RequiresPermission} на методе или классе (в том числе на интерфейсах). Аннотация превращается в
 * выражение предварительной проверки {@code hasPermissions(...)}/{@code hasAnyPermission(...)}, которое
 * вычисляет {@link WorkspaceMethodSecurityExpressionHandler}.
 */
public class WorkspaceMethodSecurityMetadataSource extends AbstractFallbackMethodSecurityMetadataSource {

  private final PrePostInvocationAttributeFactory attributeFactory;

  public WorkspaceMethodSecurityMetadataSource(PrePostInvocationAttributeFactory attributeFactory) {
    this.attributeFactory = attributeFactory;
  }

  @Override
  protected Collection<ConfigAttribute> findAttributes(Method method, Class<?> targetClass) {
    // The direct lookup sees only annotations declared on the method itself.
    // AnnotationUtils.findAnnotation also searches the same method on interfaces and superclasses.
    return toAttributes(expressionFor(method::getAnnotation, a -> AnnotationUtils.findAnnotation(method, a)));
  }

  @Override
  protected Collection<ConfigAttribute> findAttributes(Class<?> clazz) {
    return toAttributes(expressionFor(clazz::getAnnotation, a -> AnnotationUtils.findAnnotation(clazz, a)));
  }

  @Override
  public Collection<ConfigAttribute> getAllConfigAttributes() {
    // Null means no attributes are offered up front; attributes are only computed per method.
    return null;
  }

  private String expressionFor(Function<Class<? extends Annotation>, Annotation> direct,
      Function<Class<? extends Annotation>, Annotation> inherited) {
    // Order decides when several annotations are present. For example, a method carrying both
    // RequiresPermissions and RequiresAnyPermission is checked only with hasPermissions.
    RequiresPermissions all = (RequiresPermissions) lookup(direct, inherited, RequiresPermissions.class);
    if (all != null) {
      return "hasPermissions(" + literals(all.value()) + ")";
    }
    RequiresAnyPermission any = (RequiresAnyPermission) lookup(direct, inherited, RequiresAnyPermission.class);
    if (any != null) {
      return "hasAnyPermission(" + literals(any.value()) + ")";
    }
    RequiresPermission one = (RequiresPermission) lookup(direct, inherited, RequiresPermission.class);
    if (one != null) {
      // The permission string is derived from resource class, operation and id by
      // Permissions.permissionFor, then checked with hasPermissions.
      return "hasPermissions(" + literals(Permissions.permissionFor(one.resourceClass(), one.operation(), one.id())) + ")";
    }
    return null;
  }

  private static Annotation lookup(Function<Class<? extends Annotation>, Annotation> direct,
      Function<Class<? extends Annotation>, Annotation> inherited, Class<? extends Annotation> type) {
    // An inherited annotation is consulted only when the target itself declares none of that type.
    Annotation found = direct.apply(type);
    return found != null ? found : inherited.apply(type);
  }

  private static String literals(String... permissions) {
    // Each permission becomes a SpEL string literal with embedded quotes doubled, so a quote
    // cannot end the literal early. For example, a and b's become 'a','b''s'.
    return Stream.of(permissions).map(p -> "'" + p.replace("'", "''") + "'").collect(Collectors.joining(","));
  }

  private Collection<ConfigAttribute> toAttributes(String expression) {
    if (expression == null) {
      return null;
    }
    // The pre-filter expression and its target are passed as null, so only the authorization check
    // is set up.
    return Collections.singletonList(attributeFactory.createPreInvocationAttribute(null, null, expression));
  }
}
