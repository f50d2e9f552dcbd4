/*
 * Finds every WorkspaceServerModule bean in the Spring context, links each one to the modules it
 * depends on, and orders them so that dependencies come first. It then lets them contribute
 * extension points and extensions. Spring calls init after construction. load fills modulesMap and
 * modules, buildDependencies turns declared classes and ids into ModuleDef links, and sortModules
 * fills sortedModules. Only after these steps is loaded set, and getModules refuses to answer
 * until then.
 */
package ru.ralvotec.workspace.module.impl;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.workspace.module.WorkspaceServerModule;

/**
 * Менеджер модулей.
 */
public class WorkspaceModulesManager {

  private static final Logger log = LoggerFactory.getLogger(WorkspaceModulesManager.class);

  private final Map<String, ModuleDef> modulesMap;

  private final List<ModuleDef> modules;

  private final ApplicationContext applicationContext;

  /**
   * Stays empty until sortModules replaces it.
   */
  private List<WorkspaceServerModule> sortedModules = Collections.emptyList();

  /**
   * This is set only at the end of load. If any step before it throws, it stays false and
   * getModules keeps failing.
   */
  private boolean loaded;

  private ExtensionPointsManager extensionPointsManager;

  private ExtensionsManager extensionsManager;

  {
    modulesMap = new HashMap<>();
    modules = new ArrayList<>();
  }


  @Autowired public WorkspaceModulesManager(ApplicationContext applicationContext,
      ExtensionPointsManager extensionPointsManager, ExtensionsManager extensionsManager) {
    this.applicationContext = applicationContext;

    this.extensionPointsManager = extensionPointsManager;
    this.extensionsManager = extensionsManager;
  }

  public List<WorkspaceServerModule> getModules() {
    // The returned list is the field itself, not a copy.
    Preconditions.checkState(loaded, "Менеджер модулей не инициализирован");
    return sortedModules;
  }

  /**
   * The order matters: contributions walk sortedModules, which load must fill first.
   */
  @PostConstruct private void init() {
    load();

    applyContributions();
  }

  private void applyContributions() {
    //point
    for (WorkspaceServerModule module : sortedModules) {
      // There are two separate passes, so every module contributes its extension points before any
      // module contributes extensions, whatever the sort order.
      if (module instanceof HasExtensionPoints) {
        ((HasExtensionPoints) module).contributeExtensionPoints(extensionPointsManager);
      }
    }

    //extensions
    for (WorkspaceServerModule module : sortedModules) {
      if (module instanceof HasExtensions) {
        ((HasExtensions) module).contributeExtensions(extensionsManager);
      }
    }
  }

  private List<WorkspaceServerModule> toPlatformModules(List<ModuleDef> src) {
    List<WorkspaceServerModule> result = new ArrayList<>(src.size());
    for (ModuleDef md : src) {
      result.add(md.getModule());
    }

    return result;
  }

  /**
   * Each pass over the remaining modules moves every module whose dependencies are all already in
   * result. For example, if A depends on B, a pass that meets A before B takes only B, and the
   * next pass takes A.
   */
  private void sortModules() {
    List<ModuleDef> result = new ArrayList<>(modules.size());
    List<ModuleDef> src = new ArrayList<>(modules);

    while (!src.isEmpty()) {
      int resultSize = result.size();
      // The loop walks a copy because src shrinks inside it. A module added earlier in the same
      // pass already counts as satisfied.
      for (ModuleDef moduleDef : new ArrayList<>(src)) {
        if (moduleDef.getDependencies().isEmpty() || result.containsAll(moduleDef.getDependencies())) {
          result.add(moduleDef);
          src.remove(moduleDef);
        }
      }

      // If a full pass moves nothing, the remaining modules form a cycle or wait on one, so
      // startup stops.
      if (resultSize == result.size()) {
        throw new IllegalArgumentException("Между модулями существуют циклические зависимости");
      }
    }

    sortedModules = toPlatformModules(result);

    log.debug("Loaded Platform modules: {}", sortedModules);
  }

  /**
   * Self-references and references to modules missing from the context are rejected with
   * IllegalStateException.
   */
  private void buildDependencies() {
    for (ModuleDef moduleDef : modules) {
      //классы
      for (Class<?> cls : moduleDef.getDependencyClasses()) {
        if (cls.equals(moduleDef.getModule().getClass())) {
          throw new IllegalStateException(
              "Модуль [" + moduleDef.getModule().getId() + "] не может ссылаться сам на себя");
        }
        ModuleDef found = null;
        for (ModuleDef checkModuleDef : modules) {
          // Matching uses the exact runtime class, so a subclass of the named class does not
          // match.
          if (checkModuleDef != moduleDef && checkModuleDef.getModule().getClass().equals(cls)) {
            found = checkModuleDef;
            break;
          }
        }
        if (found == null) {
          throw new IllegalStateException(
              "Модуль [" + moduleDef.getModule().getId() + "] ссылается на класс не существующего модуля [" + cls
                  + "]");
        }
        moduleDef.getDependencies().add(found);
      }

      //идентификаторы
      for (String id : moduleDef.getDependencyIds()) {
        if (id.equals(moduleDef.getModule().getId())) {
          throw new IllegalStateException(
              "Модуль [" + moduleDef.getModule().getId() + "] не может ссылаться сам на себя");
        }
        ModuleDef found = null;
        for (ModuleDef checkModuleDef : modules) {
          // Ids are compared exactly, with case counted.
          if (checkModuleDef != moduleDef && checkModuleDef.getModule().getId().equals(id)) {
            found = checkModuleDef;
            break;
          }
        }
        if (found == null) {
          throw new IllegalStateException(
              "Модуль [" + moduleDef.getModule().getId() + "] ссылается на идентификатор не существующего модуля [" + id
                  + "]");
        }
        moduleDef.getDependencies().add(found);
      }
    }
  }

  private void load() {
    log.debug("Loading Platform modules...");

    Map<String, WorkspaceServerModule> beans = applicationContext.getBeansOfType(WorkspaceServerModule.class);

    for (Map.Entry<String, WorkspaceServerModule> entry : beans.entrySet()) {
      WorkspaceServerModule module = entry.getValue();

      // Two beans that return the same id stop startup, even if their bean names differ.
      if (modulesMap.containsKey(module.getId())) {
        throw new IllegalStateException(
            "Модуль с идентификатором [" + module.getId() + "] уже зарегистрирован в системе");
      }
      ModuleDef md = new ModuleDef(module);
      modulesMap.put(module.getId(), md);
      modules.add(md);
    }

    // This must run after every module is registered, because each lookup scans the whole modules
    // list.
    buildDependencies();

    sortModules();

    loaded = true;
  }
}
