/*
 * Collects the database changelog of each workspace module into one composite changelog. On first
 * use it asks the modules manager for the modules in their dependency order and adds the changelog
 * of each module that has one on the classpath. It then hands over to the parent class.
 */
package ru.ralvotec.workspace.db.liquibase;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.ClassPathResource;

import ru.ralvotec.abi.liquibase.spring.impl.CompositeChangeLog;
import ru.ralvotec.abi.liquibase.spring.impl.SimpleChangeLog;
import ru.ralvotec.workspace.module.WorkspaceServerModule;
import ru.ralvotec.workspace.module.impl.WorkspaceModulesManager;

public class ModulesChangeLog extends CompositeChangeLog {

  private WorkspaceModulesManager modulesManager;

  @Override
  public String getChangeLog() {
    if (composition == null) {
      composition = new ArrayList<>();

      // This throws IllegalStateException until the manager has finished loading, so the setter
      // must already have supplied an initialized manager.
      List<WorkspaceServerModule> modules = modulesManager.getModules();

      for (WorkspaceServerModule module : modules) {
        // For example, module id workspace.notifications gives
        // META-INF/workspace/modules/workspace.notifications/db/changelog/db.changelog.xml.
        final String path = "META-INF/workspace/modules/" + module.getId() + "/db/changelog/db.changelog.xml";
        ClassPathResource classPathResource = new ClassPathResource(path);
        // A module without this file is skipped without an error.
        if (classPathResource.exists()) {
          composition.add(new SimpleChangeLog("classpath:" + path));
        }
      }
    }

    return super.getChangeLog();
  }

  public WorkspaceModulesManager getModulesManager() {
    return modulesManager;
  }

  public void setModulesManager(WorkspaceModulesManager modulesManager) {
    this.modulesManager = modulesManager;
  }
}
