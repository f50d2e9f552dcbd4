/*
 * Starts the Spring Boot application and wires its web layer. It registers the file storage, a
 * session listener, a session filter ahead of all other filters, and servlets for assets and
 * deferred files. Startup follows a fixed sequence: main turns off devtools restart, then
 * beforeRun adds context initializers that start the proxy server and dispatch gateway before any
 * bean exists. Once the context is refreshed, the proxy server receives the gateway settings and
 * request handlers. On shutdown the dispatch gateway is stopped before the proxy server.
 */
package ru.ralvotec.abi;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.gson.GsonAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.jta.JtaAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

import ru.ralvotec.abi.gateway.impl.com.dispatcher.DispatchGatewayManager;
import ru.ralvotec.abi.gateway.impl.com.spring.DispatchGatewayManagerApplicationContextInitializer;
import ru.ralvotec.abi.gateway.impl.http.config.HttpDispatchGatewayProperties;
import ru.ralvotec.abi.gateway.web.StimateSessionFilter;
import ru.ralvotec.abi.gateway.web.StimateSessionFilterConfigurer;
import ru.ralvotec.abi.modules.stimate.common.web.servlets.StimateFileProxyServlet;
import ru.ralvotec.abi.stimate.proxy.server.StimateProxyServerManager;
import ru.ralvotec.abi.stimate.proxy.servlet.ProxyRequestHandler;
import ru.ralvotec.abi.web.listeners.AbiHttpSessionListenerImpl;
import ru.ralvotec.common.io.deferred.DeferredFilesManagerServlet;
import ru.ralvotec.common.vfs.VfsConfigurationProperties;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.storage.fs.FsStorage;
import ru.ralvotec.workspace.boot.app.WorkspaceSpringBootApp;
import ru.ralvotec.workspace.boot.progress.SpringBootProgress;
import ru.ralvotec.workspace.config.ExcludeFromComponentScan;

/**
 * Application entry class. Component scanning covers the ru.ralvotec.abi package tree but skips any
 * class annotated with ExcludeFromComponentScan. The listed auto-configurations are switched off,
 * so none of their beans are created here.
 */
@SpringBootApplication
@ComponentScan(
    value = "ru.ralvotec.abi",
    excludeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = {ExcludeFromComponentScan.class})
    }
)
@EnableAutoConfiguration(exclude = {
    LiquibaseAutoConfiguration.class,
    DataSourceAutoConfiguration.class,
    JmxAutoConfiguration.class,
    ThymeleafAutoConfiguration.class,
    JacksonAutoConfiguration.class,
    JtaAutoConfiguration.class,
    GsonAutoConfiguration.class,
    ErrorMvcAutoConfiguration.class,
    MongoAutoConfiguration.class
})
public class AbiApp extends WorkspaceSpringBootApp {

    // Supplies the filesystem root used by vfsStorage.
    @Autowired
    private VfsConfigurationProperties vfsProperties;
    // Read only in contextRefreshed; stimateFileServlet receives this properties type as a method
    // parameter instead of using the field.
    @Autowired
    private HttpDispatchGatewayProperties httpDispatchGatewayProperties;
    // @Lazy makes Spring inject a proxy that resolves the handler beans on first read, so building
    // this class does not force the handlers to be created early; the list is handed on in
    // contextRefreshed.
    @Autowired
    @Lazy
    private List<ProxyRequestHandler> stimateMethodRequestHandlers = Collections.emptyList();

    // Optional: when no configurer beans exist, Spring leaves the field as it is, and the empty
    // list means stimateSessionFilter applies no configuration.
    @Autowired(required = false)
    private List<StimateSessionFilterConfigurer> stimateSessionFilterConfigurers = Collections.emptyList();

    public static void main(String[] args) {
        // An explicitly set spring.devtools.restart.enabled is kept; restart is turned off only
        // when the property is absent.
        if (System.getProperty("spring.devtools.restart.enabled") == null) {
            System.setProperty("spring.devtools.restart.enabled", "false");
        }
        AbiApp abiApp = new AbiApp();
        abiApp.run(args);
    }

    @Bean
    public FsStorage vfsStorage() throws IOException {
        // An IOException from the storage constructor fails creation of this bean and with it
        // application startup.
        return new FsStorage(vfsProperties.getFsRoot());
    }

    @Bean
    public ServletListenerRegistrationBean<AbiHttpSessionListenerImpl> abiHttpSessionListenerImpl() {
        // The wrapper lets the embedded container register the listener for HTTP session events.
        ServletListenerRegistrationBean<AbiHttpSessionListenerImpl> listener = new ServletListenerRegistrationBean<>();
        listener.setListener(new AbiHttpSessionListenerImpl());
        return listener;
    }

    @Bean
    public FilterRegistrationBean<StimateSessionFilter> stimateSessionFilter() {
        StimateSessionFilter filter = new StimateSessionFilter();
        // Every configurer adjusts the filter before it is wrapped, so their changes are in place
        // when the container initialises it.
        stimateSessionFilterConfigurers.forEach(configurer -> configurer.configure(filter));
        FilterRegistrationBean<StimateSessionFilter> registraction = new FilterRegistrationBean<>(filter);
        Map<String, String> initParameters = new HashMap<>();
        // Passed to the filter as a servlet init parameter; how the value is matched against
        // requests is decided inside StimateSessionFilter.
        initParameters.put("excludeUrls", "/gwt-log");
        registraction.setInitParameters(initParameters);
        registraction.setUrlPatterns(Arrays.asList("/*"));
        // The smallest order value means highest precedence, so this filter runs before every
        // other ordered filter, on every path.
        registraction.setOrder(Integer.MIN_VALUE);
        return registraction;
    }

    @Bean
    public ServletRegistrationBean<StimateFileProxyServlet> stimateFileServlet(HttpDispatchGatewayProperties httpProperties, VirtualFileSystem vfs) {
        StimateFileProxyServlet servlet = new StimateFileProxyServlet();
        // Built as host:port with no scheme; for example, host localhost and port 8080 give
        // localhost:8080.
        servlet.setStimateServerDefaultHost(httpProperties.getHost() + ":" + httpProperties.getPort());
        servlet.setVirtualFileSystem(vfs);
        return new ServletRegistrationBean<>(servlet, "/assets/*");
    }

    @Bean
    public ServletRegistrationBean<DeferredFilesManagerServlet> deferredFilesServlet() {
        // One servlet instance handles both path prefixes.
        return new ServletRegistrationBean<>(new DeferredFilesManagerServlet(), "/deferredFiles/*", "/deferredUpload/*");
    }

    @Override
    protected void beforeRun(SpringApplication app) {
        SpringBootProgress.install(app);
        // Initializers run before the context is refreshed, so the proxy server starts from the
        // environment alone, before any bean exists, including the handlers it is given later.
        app.addInitializers(new ApplicationContextInitializer<ConfigurableApplicationContext>() {
            @Override
            public void initialize(ConfigurableApplicationContext applicationContext) {
                StimateProxyServerManager.start(applicationContext.getEnvironment());
            }
        });

        app.addInitializers(new DispatchGatewayManagerApplicationContextInitializer());
    }

    // Fires after each context refresh. At this point the lazily injected handler list and the
    // gateway properties reach the proxy server that beforeRun already started.
    @EventListener
    private void contextRefreshed(ContextRefreshedEvent event) throws Exception {
        StimateProxyServerManager.contextRefreshed(httpDispatchGatewayProperties, stimateMethodRequestHandlers);
    }

    // Spring calls this as the context shuts down; both managers are reached through static calls,
    // so no bean state is needed here.
    @PreDestroy
    void destroy() {
        DispatchGatewayManager.stop();
        StimateProxyServerManager.stop();
    }

}
