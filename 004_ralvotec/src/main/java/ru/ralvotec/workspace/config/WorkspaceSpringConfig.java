/*
 * Root Spring configuration. It scans the workspace, data, modules and web packages, skipping
 * classes marked with ExcludeFromComponentScan, imports the data and deferred-files
 * configurations, and loads two property files. It builds the modules manager from the injected
 * extension managers, hands that manager to the Liquibase changelog, and gathers every
 * RpcExceptionHandler bean into one chain.
 */
package ru.ralvotec.workspace.config;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

import ru.ralvotec.abi.common.gwt.server.rpc.RpcExceptionHandler;
import ru.ralvotec.abi.common.gwt.server.rpc.RpcExceptionHandlersChain;
import ru.ralvotec.abi.data.config.DataSpringConfig;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.common.io.deferred.DeferredFilesManagerConfig;
import ru.ralvotec.workspace.db.liquibase.ModulesChangeLog;
import ru.ralvotec.workspace.module.impl.WorkspaceModulesManager;

@Configuration
@ComponentScan(
    value = {"ru.ralvotec.abi.workspace", "ru.ralvotec.abi.data", "ru.ralvotec.abi.modules", "ru.ralvotec.abi.web"},
    excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = ExcludeFromComponentScan.class))
@Import({DataSpringConfig.class, DeferredFilesManagerConfig.class})
@PropertySource(value = {"classpath:application.properties", "classpath:app.properties"}, ignoreResourceNotFound = true)
public class WorkspaceSpringConfig {

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private ExtensionPointsManager extensionPointsManager;

  @Autowired
  private ExtensionsManager extensionsManager;

  @Bean
  public WorkspaceModulesManager workspaceModulesManager() {
    return new WorkspaceModulesManager(applicationContext, extensionPointsManager, extensionsManager);
  }

  @Bean
  public ModulesChangeLog liquiBaseChangeLog() {
    ModulesChangeLog bean = new ModulesChangeLog();
    // Inside a @Configuration class this call goes through Spring's proxy, so the changelog gets
    // the same singleton manager bean, not a second instance.
    bean.setModulesManager(workspaceModulesManager());
    return bean;
  }

  @Bean
  public RpcExceptionHandlersChain rpcExceptionHandlersChain() {
    // The map is keyed by bean name. Its values, in the map's iteration order, become the chain's
    // list. If no handlers exist, the list is empty.
    Map<String, RpcExceptionHandler> handlers = applicationContext.getBeansOfType(RpcExceptionHandler.class);
    return new RpcExceptionHandlersChain(new ArrayList<>(handlers.values()));
  }

}
