/*
 * Wraps one loaded server module together with the dependencies its class declares through
 * DependsOn, read once in the constructor, as classes and as ids. It also holds a mutable list of
 * resolved ModuleDef dependencies that other code fills after construction.
 */
package ru.ralvotec.workspace.module.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.core.annotation.AnnotationUtils;

import ru.ralvotec.workspace.module.WorkspaceServerModule;
import ru.ralvotec.workspace.module.annotations.DependsOn;

/**
 * Описание загруженного модуля: сам модуль, объявленные в {@link DependsOn} зависимости и найденные по ним модули.
 */
class ModuleDef {

  private final WorkspaceServerModule module;

  private final List<Class<? extends WorkspaceServerModule>> dependencyClasses;

  private final List<String> dependencyIds;

  private final List<ModuleDef> dependencies = new ArrayList<>();

  ModuleDef(WorkspaceServerModule module) {
    this.module = module;
    // Spring's findAnnotation also searches superclasses and interfaces, so a module picks up a
    // DependsOn declared on a parent type.
    DependsOn dependsOn = AnnotationUtils.findAnnotation(module.getClass(), DependsOn.class);
    if (dependsOn != null) {
      // Arrays.asList gives fixed-size lists, so these dependency lists cannot grow or shrink.
      dependencyClasses = Arrays.asList(dependsOn.value());
      dependencyIds = Arrays.asList(dependsOn.ids());
    } else {
      // Without the annotation both lists are empty immutable lists, never null, so callers can
      // iterate without checks.
      dependencyClasses = Collections.emptyList();
      dependencyIds = Collections.emptyList();
    }
  }

  WorkspaceServerModule getModule() {
    return module;
  }

  List<Class<? extends WorkspaceServerModule>> getDependencyClasses() {
    return dependencyClasses;
  }

  List<String> getDependencyIds() {
    return dependencyIds;
  }

  /**
   * Модули, от которых зависит данный; заполняется менеджером модулей.
   */
  List<ModuleDef> getDependencies() {
    return dependencies;
  }

  /**
   * Prints just the module id, so a list of definitions prints as a list of ids.
   */
  @Override
  public String toString() {
    return module.getId();
  }
}
