/*
 * Method-security expression handler whose root object adds the functions hasPermissions and
 * hasAnyPermission. Both are answered by ServerSecurity.get(), not by the Authentication the root
 * was built with. The root also holds the filter, return and target objects that Spring's
 * expression support reads and writes during an invocation.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

import ru.ralvotec.abi.modules.security.ServerSecurity;

/**
 * Обработчик выражений защиты методов с функциями разрешений рабочего места {@code hasPermissions(...)} и
 * {@code hasAnyPermission(...)}, проверяемыми через {@link ServerSecurity}.
 */
public class WorkspaceMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

  @Override
  protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
      MethodInvocation invocation) {
    // Wiring in the inherited permission evaluator, a trust resolver and the role hierarchy keeps
    // standard expressions such as hasPermission, isAnonymous and hasRole working next to the
    // workspace functions.
    WorkspaceMethodSecurityExpressionRoot root = new WorkspaceMethodSecurityExpressionRoot(authentication);
    root.setThis(invocation.getThis());
    root.setPermissionEvaluator(getPermissionEvaluator());
    root.setTrustResolver(new AuthenticationTrustResolverImpl());
    root.setRoleHierarchy(getRoleHierarchy());
    return root;
  }

  public static class WorkspaceMethodSecurityExpressionRoot extends SecurityExpressionRoot
      implements MethodSecurityExpressionOperations {

    private Object filterObject;

    private Object returnObject;

    private Object target;

    public WorkspaceMethodSecurityExpressionRoot(Authentication authentication) {
      super(authentication);
    }

    /**
     * Called by name from the expressions that WorkspaceMethodSecurityMetadataSource builds. Each
     * quoted literal there arrives as one element of the varargs array.
     */
    public boolean hasPermissions(String... permissions) {
      return ServerSecurity.get().hasPermissions(permissions);
    }

    public boolean hasAnyPermission(String... permissions) {
      return ServerSecurity.get().hasAnyPermission(permissions);
    }

    @Override
    public void setFilterObject(Object filterObject) {
      this.filterObject = filterObject;
    }

    @Override
    public Object getFilterObject() {
      return filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
      this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
      return returnObject;
    }

    /**
     * Package-private: only the handler above sets the target, which getThis exposes to
     * expressions.
     */
    void setThis(Object target) {
      this.target = target;
    }

    @Override
    public Object getThis() {
      return target;
    }
  }
}
