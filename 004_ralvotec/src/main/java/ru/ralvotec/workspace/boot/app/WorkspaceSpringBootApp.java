/*
 * Starts the workspace web application either from a main method through run or inside a servlet
 * container through configure. Both paths go through prepare, which sets the application's sources
 * to the configuration classes listed in each workspace-lib.properties found on the classpath. It
 * then installs default properties from workspace-app-defaults.yml plus fixed session and
 * forwarding settings, adds the SSL context initializer and the profiles named in the
 * spring.profiles.add system property, and finally calls the beforeRun hook. The class also
 * declares beans that register the RPC dispatcher servlet, a remote logging servlet and three
 * filters. Under the eclipse or bootRun profiles it also declares a customizer that sets the
 * document root to the war directory.
 */
package ru.ralvotec.workspace.boot.app;

import com.allen_sauer.gwt.log.server.RemoteLoggerServlet;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;

import ru.ralvotec.abi.common.gwt.server.spring.RemoteServiceDispatcher;
import ru.ralvotec.abi.web.filters.CacheFilter;
import ru.ralvotec.abi.web.filters.NoCacheFilter;
import ru.ralvotec.cli.WorkspaceCommandLineProcessor;
import ru.ralvotec.common.metrics.web.MetricsFilter;
import ru.ralvotec.common.shared.util.MapUtils;
import ru.ralvotec.workspace.boot.app.initializers.WorkspaceSslInitializer;

public abstract class WorkspaceSpringBootApp extends SpringBootServletInitializer {
  /**
   * Name of the properties resource that a library may ship; its "configs" key lists
   * comma-separated configuration classes, which registerModules reads.
   */
  private static final String WORKSPACE_LIB_RESOURCE_NAME = "workspace-lib.properties";
  private static final String PROPERTY_SPRING_PROFILES_ADD = "spring.profiles.add";

  /**
   * Splits on commas, trims each entry and drops empty ones, so "a, ,b" yields [a, b].
   */
  private static final Splitter SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

  /**
   * When the command-line processor returns true, the method returns without starting Spring.
   * Otherwise the SpringApplication is built for the concrete subclass, so that class's own
   * annotations and beans take part.
   */
  protected void run(String[] args) {
    WorkspaceCommandLineProcessor cliProcessor = new WorkspaceCommandLineProcessor();
    if (cliProcessor.process(args)) {
      return;
    }

    SpringApplication application = new SpringApplication(this.getClass());
    prepare(application);

    application.run(args);
  }

  /**
   * The same for run and for a servlet container (configure): modules, defaults, initializers.
   */
  private void prepare(SpringApplication application) {
    // Lets a bean defined later under an existing name replace the earlier one instead of failing
    // startup.
    application.setAllowBeanDefinitionOverriding(true);

    registerModules(application);

    // Default properties have the lowest precedence in Spring Boot, so any value from
    // configuration files, the environment or the command line overrides them.
    application.setDefaultProperties(getDefaultProperties());
    application.addInitializers(new WorkspaceSslInitializer());
    // Profiles come from a JVM system property, which is read here before run creates the
    // environment.
    applyAdditionalProfiles(application);

    // Called last, so a subclass can change anything set above.
    beforeRun(application);
  }

  /**
   * When the launch command ends with .war or .jar, returns the path of the archive this class was
   * loaded from; otherwise returns the current directory. The suffix check matches only when
   * nothing follows the archive name in the command.
   */
  public static File getWorkingDir() {
    String launcherCommand = System.getProperty("sun.java.command", "");
    if (launcherCommand.endsWith(".war") || launcherCommand.endsWith(".jar")) {
      // Looks up this class's own .class resource; when it is loaded from an archive, its URL uses
      // the jar protocol.
      URL u = WorkspaceSpringBootApp.class.getResource(WorkspaceSpringBootApp.class.getSimpleName() + ".class");
      String protocol = u.getProtocol();
      if ("jar".equals(protocol)) {
        // путь к архиву: часть URL до '!' без префикса "file:"
        String urlStr = u.getFile();
        int pos = urlStr.indexOf('!');
        if (pos == -1) {
          // Without a '!' separator, the archive part cannot be cut out, so the current directory
          // is used.
          return new File(".");
        }
        // For example, "file:/opt/ws/app.war!/WEB-INF/classes!/..." is cut at the first '!' and
        // the "file:" prefix is stripped, giving "/opt/ws/app.war".
        return new File(urlStr.substring(urlStr.startsWith("file:") ? 5 : 0, pos));
      }
    }
    return new File(".");
  }

  @Bean
  public ServletRegistrationBean<RemoteServiceDispatcher> remoteServiceDispatcher() {
    // Maps the RPC dispatcher to every request path ending in .rpc.
    return new ServletRegistrationBean<>(new RemoteServiceDispatcher(), "*.rpc");
  }

  /**
   * Exists only under the eclipse and bootRun profiles; under other profiles the container keeps
   * its default document root.
   */
  @Bean
  @Profile({ "eclipse", "bootRun" })
  public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> embeddedServletContainerCustomizer() {

    return new WebServerFactoryCustomizer<ConfigurableServletWebServerFactory>() {
      @Override
      public void customize(ConfigurableServletWebServerFactory factory) {
        // статика отдаётся из директории war относительно рабочей директории
        factory.setDocumentRoot(new File("war"));
      }
    };
  }

  @Bean
  public FilterRegistrationBean<MetricsFilter> metricFilter() {
    FilterRegistrationBean<MetricsFilter> filterDescr = new FilterRegistrationBean<>(new MetricsFilter());
    // Metrics are collected only for RPC calls, using the same *.rpc pattern as the dispatcher.
    filterDescr.setUrlPatterns(Arrays.asList("*.rpc"));
    return filterDescr;
  }

  @Bean
  public FilterRegistrationBean<NoCacheFilter> noCacheFilter() {
    FilterRegistrationBean<NoCacheFilter> filterDescr = new FilterRegistrationBean<>(new NoCacheFilter());
    filterDescr.setUrlPatterns(Arrays.asList("/*"));
    return filterDescr;
  }

  @Bean
  public FilterRegistrationBean<CacheFilter> cacheFilter() {
    FilterRegistrationBean<CacheFilter> filterDescr = new FilterRegistrationBean<>(new CacheFilter());
    filterDescr.setUrlPatterns(Arrays.asList("/*"));
    return filterDescr;
  }

  @Bean
  public ServletRegistrationBean<RemoteLoggerServlet> gwtLogRemoteLoggerServlet() {
    ServletRegistrationBean<RemoteLoggerServlet> servlet = new ServletRegistrationBean<>(new RemoteLoggerServlet(),
        "/app/gwt-log",
        "/login/gwt-log");
    // The map is empty, so the logging servlet receives no init parameters.
    Map<String, String> initParameters = new HashMap<>();
    servlet.setInitParameters(initParameters);
    return servlet;
  }

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
    // A servlet-container deployment gets the same preparation as run, and then this class is
    // added as a source so its beans are registered.
    prepare(builder.application());
    return super.configure(builder.sources(this.getClass()));
  }

  /**
   * Extension hook; the default does nothing.
   */
  protected void beforeRun(SpringApplication application) {
    // NOOP
  }

  private static Map<String, Object> getDefaultProperties() {
    // YAML defaults come first. The two session settings are then forced over them, while
    // use-forward-headers is set to true only if the YAML left it unset. For example, a YAML value
    // of false for that key is kept.
    Map<String, Object> defaultProperties = new HashMap<>(loadWorkspaceDefaults());
    defaultProperties.put("server.servlet.session.persistent", false);

    defaultProperties.put("server.servlet.session.cookie.http-only", true);
    if (!defaultProperties.containsKey("server.use-forward-headers")) {
      defaultProperties.put("server.use-forward-headers", true);
    }

    return defaultProperties;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Map<String, Object> loadWorkspaceDefaults() {
    Resource defaultsResource = new ClassPathResource("workspace-app-defaults.yml");

    // A missing resource yields an empty map, so only the values set in getDefaultProperties
    // apply.
    if (defaultsResource.exists()) {
      YamlPropertiesFactoryBean defaultsFactoryBean = new YamlPropertiesFactoryBean();
      defaultsFactoryBean.setResources(defaultsResource);
      // The factory is used outside a container, so its initialization callback is invoked by hand
      // before the flattened properties are read; nested YAML keys become dotted names.
      defaultsFactoryBean.afterPropertiesSet();

      // The resulting Properties object is used as a raw Map, which is why the warnings are
      // suppressed.
      Map defaultProperties = defaultsFactoryBean.getObject();
      log().debug("Default properties loaded from [{}]:\n{}", "workspace-app-defaults.yml", MapUtils.toString(defaultProperties));

      return defaultProperties;
    }

    return Collections.emptyMap();
  }

  private void applyAdditionalProfiles(SpringApplication application) {
    String additionalProfiles = System.getProperty(PROPERTY_SPRING_PROFILES_ADD);
    if (additionalProfiles != null) {
      // For example, -Dspring.profiles.add="dev, ,ssl" gives the profiles [dev, ssl].
      List<String> profiles = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(additionalProfiles);
      log().info("Spring additional profiles: {}", profiles);
      application.setAdditionalProfiles(profiles.toArray(new String[profiles.size()]));
    }
  }

  /**
   * The logger is looked up on each call rather than kept in a field.
   */
  private static Logger log() {
    return LoggerFactory.getLogger(WorkspaceSpringBootApp.class);
  }

  @SuppressWarnings("resource")
  private void registerModules(SpringApplication application) {
    List<String> configs = new ArrayList<>();
    try {
      // Returns every resource with this name on the classpath, so each library contributes its
      // own list.
      Enumeration<URL> resources = ClassUtils.getDefaultClassLoader().getResources(WORKSPACE_LIB_RESOURCE_NAME);

      for (URL url : Collections.list(resources)) {
        try (InputStream is = url.openStream()) {
          Properties workspaceLibProperties = new Properties();
          workspaceLibProperties.load(is);

          String workspaceLibConfig = workspaceLibProperties.getProperty("configs");
          if (workspaceLibConfig != null) {
            // A resource without a configs key contributes nothing.
            configs.addAll(SPLITTER.splitToList(workspaceLibConfig));
          }
        }
      }
    } catch (IOException exc) {
      // Any read failure aborts startup, with the cause wrapped.
      throw new WorkspaceSpringBootAppException("Error while parsing workspace libraries definitions", exc);
    }
    // The HashSet drops class names that several libraries list and does not keep their order.
    // setSources replaces any sources previously set on the application.
    application.setSources(new HashSet<>(configs));
  }

}
