/*
 * Checks that WorkspaceModulesManager orders module beans so each comes after its @DependsOn
 * dependencies, given by class or by module id. It also checks that a cycle makes context refresh
 * fail. Modules are static nested BasePlatformModule subclasses. context() registers them with
 * mocked extension managers and the manager itself, and each test does its own refresh.
 */
package ru.ralvotec.workspace.module.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.workspace.module.WorkspaceServerModule;
import ru.ralvotec.workspace.module.annotations.DependsOn;

class WorkspaceModulesManagerTest {

  static class Base extends BasePlatformModule {
    @Override
    public String getId() {
      return "base";
    }
  }

  /**
   * Depends on Base by class.
   */
  @DependsOn(Base.class)
  static class Middle extends BasePlatformModule {
    @Override
    public String getId() {
      return "middle";
    }
  }

  /**
   * No class dependencies; depends on "middle" by id only.
   */
  @DependsOn(value = {}, ids = "middle")
  static class Top extends BasePlatformModule {
    @Override
    public String getId() {
      return "top";
    }
  }

  /**
   * First needs "second" by id and Second needs First by class, closing a cycle across both forms
   * of dependency.
   */
  @DependsOn(value = {}, ids = "second")
  static class First extends BasePlatformModule {
    @Override
    public String getId() {
      return "first";
    }
  }

  @DependsOn(First.class)
  static class Second extends BasePlatformModule {
    @Override
    public String getId() {
      return "second";
    }
  }

  private static AnnotationConfigApplicationContext context(Class<?>... modules) {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.registerBean(ExtensionPointsManager.class, () -> mock(ExtensionPointsManager.class));
    ctx.registerBean(ExtensionsManager.class, () -> mock(ExtensionsManager.class));
    // Registration follows the argument order, so the manager cannot rely on it matching
    // dependency order.
    ctx.register(modules);
    ctx.register(WorkspaceModulesManager.class);
    // Left unrefreshed so the cycle test can catch the failure from refresh itself.
    return ctx;
  }

  @Test
  void ordersModulesAfterTheirDependencies() {
    // registered in reverse order of the dependencies: top -> middle (by id) -> base (by class)
    try (AnnotationConfigApplicationContext ctx = context(Top.class, Middle.class, Base.class)) {
      ctx.refresh();
      List<String> ids = ctx.getBean(WorkspaceModulesManager.class).getModules().stream()
          .map(WorkspaceServerModule::getId).collect(Collectors.toList());
      assertEquals(List.of("base", "middle", "top"), ids);
    }
  }

  @Test
  void rejectsCyclicDependencies() {
    try (AnnotationConfigApplicationContext ctx = context(First.class, Second.class)) {
      // Spring wraps the manager's failure in a BeanCreationException; its innermost cause must be
      // IllegalArgumentException.
      BeanCreationException e = assertThrows(BeanCreationException.class, ctx::refresh);
      assertTrue(e.getMostSpecificCause() instanceof IllegalArgumentException, e.getMostSpecificCause().toString());
    }
  }
}
