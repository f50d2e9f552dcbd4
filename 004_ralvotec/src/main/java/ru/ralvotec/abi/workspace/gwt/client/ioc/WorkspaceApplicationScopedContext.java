/*
 * Errai IOC scope context serving both WorkspaceApplicationScoped and Service beans. Each created
 * instance is stored by its factory name when registerInstance runs, so later lookups reuse it.
 * The context is always active. Destroying a bean requires its proxy: the stored raw instance is
 * dropped from the map and the proxy is emptied.
 */
package ru.ralvotec.abi.workspace.gwt.client.ioc;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.errai.ioc.client.api.ScopeContext;
import org.jboss.errai.ioc.client.container.AbstractContext;
import org.jboss.errai.ioc.client.container.Factory;
import org.jboss.errai.ioc.client.container.Proxy;

import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.WorkspaceApplicationScoped;

@ScopeContext({WorkspaceApplicationScoped.class, Service.class})
public class WorkspaceApplicationScopedContext extends AbstractContext {
  private static final Set<Class<? extends Annotation>> ANNOTATIONS
      = new HashSet<>(Arrays.asList(
      WorkspaceApplicationScoped.class,
      Service.class
  ));
  // Keys are factory names and values are unwrapped instances, at most one per factory.
  private final Map<String, Object> instances = new HashMap<>();

  public WorkspaceApplicationScopedContext() {
  }

  protected <T> T getActiveInstance(final String factoryName) {
    return (T) instances.get(factoryName);
  }

  protected boolean hasActiveInstance(final String factoryName) {
    return instances.containsKey(factoryName);
  }

  @Override
  protected void registerInstance(final Object unwrappedInstance, final Factory<?> factory) {
    super.registerInstance(unwrappedInstance, factory);
    // Recorded after the base registration, so hasActiveInstance turns true only once the base
    // class has the instance.
    instances.put(factory.getHandle().getFactoryName(), unwrappedInstance);
  }

  // Only WorkspaceApplicationScoped is reported here, although handlesScope also accepts Service.
  public Class<? extends Annotation> getScope() {
    return WorkspaceApplicationScoped.class;
  }

  public boolean isActive() {
    return true;
  }

  public boolean handlesScope(final Class<? extends Annotation> scope) {
    return ANNOTATIONS.contains(scope);
  }

  // A non-proxy argument throws, because only the proxy can yield the raw instance stored in the
  // map.
  protected void afterDestroyInstance(final Object instance) {
    if (instance instanceof Proxy) {
      Proxy<?> proxy = (Proxy) instance;
      Object rawInstance = proxy.unwrap();
      // values().remove deletes the first entry whose value equals the raw instance, which clears
      // that factory's slot.
      this.instances.values().remove(rawInstance);
      proxy.clearInstance();
    } else {
      throw new IllegalArgumentException("Cannot destroy WorkspaceApplicationScoped bean without reference to proxy.");
    }
  }
}
