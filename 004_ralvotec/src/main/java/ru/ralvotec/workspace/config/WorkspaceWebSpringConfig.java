/*
 * Spring MVC web setup. Two Thymeleaf template resolvers feed the engine and view resolver:
 * file-system overrides first, classpath templates second. The stock Jackson converter is swapped
 * for one with a fixed date format, indentation, provider modules and a JPA-proxy preprocessor.
 * Extra argument resolvers are added, and "/" forwards to /app. Static locations gain an overrides
 * directory through the post-processor and customizer beans. The form-part argument resolver
 * receives whatever the converters field holds when addArgumentResolvers runs, so it relies on
 * extendMessageConverters having run first.
 */
package ru.ralvotec.workspace.config;

import com.fasterxml.jackson.databind.Module;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.thymeleaf.spring5.SpringTemplateEngine;
import org.thymeleaf.spring5.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.spring5.view.ThymeleafViewResolver;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;

import ru.ralvotec.common.spring.web.mvc.PathVariableMapMethodArgumentResolverExtension;
import ru.ralvotec.common.spring.web.mvc.RequestBodyAnnotationMethodArgumentResolver;
import ru.ralvotec.data.jpa.deproxifier.JpaProxyReplacer;
import ru.ralvotec.rest.spring.ApiRequestMappingHandlerMapping;
import ru.ralvotec.rest.spring.DefaultRestExceptionHandlerAdvice;
import ru.ralvotec.rest.spring.JacksonModuleProvider;
import ru.ralvotec.rest.spring.JaxRsFormPartMethodArgumentResolver;
import ru.ralvotec.rest.spring.MappingJackson2HttpMessageConverterExtension;
import ru.ralvotec.workspace.boot.app.StaticResourcesLocationsCustomizer;

@Configuration
public class WorkspaceWebSpringConfig extends WebMvcConfigurerAdapter {

  public static final String PROPERTY_THYMELEAF_CACHE_ENABLED = "spring.thymeleaf.cache";

  @Autowired
  private Environment env;

  @Autowired
  private ApplicationContext applicationContext;

  /**
   * Converter preprocessor: each non-null object is passed to doReplace on a new JpaProxyReplacer.
   * Null is skipped.
   */
  private static class HiberaneProxiesReplacer implements Consumer<Object> {
    @Override
    public void accept(Object t) {
      if (t == null)
        return;
      JpaProxyReplacer replacer = new JpaProxyReplacer();
      replacer.doReplace(t);
    }
  }

  /**
   * With required=false and no provider beans, the empty default stays and no extra Jackson
   * modules are added.
   */
  @Autowired(required = false)
  private List<JacksonModuleProvider> jacksonModuleProviders = Collections.emptyList();

  private List<HandlerMethodArgumentResolver> argumentResolvers;

  private List<HttpMessageConverter<?>> converters;

  /**
   * Stays null when no customizer beans exist. The post-processor's constructor then falls back to
   * an empty list.
   */
  @Autowired(required = false)
  private List<StaticResourcesLocationsCustomizer> staticResourcesLocationsCustomizers;

  @Override
  public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
    // Requests that no handler maps are passed on to the servlet container's default servlet.
    configurer.enable();
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    // Serves .ico files requested at any path depth from the web application root.
    registry.addResourceHandler("/**/*.ico").addResourceLocations("/");
  }

  @Bean
  public ITemplateResolver templateResolver() {
    ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
    // Order 2 makes this resolver consulted after the file-system overrides resolver, which has
    // order 1.
    resolver.setOrder(2);
    resolver.setPrefix("WEB-INF/templates/");
    setupTemplateResolver(resolver);
    return resolver;
  }

  @Bean
  public ITemplateResolver overridesFileSystemSpringTemplateResolver() {
    SpringResourceTemplateResolver resolver = new SpringResourceTemplateResolver();
    resolver.setOrder(1);
    resolver.setPrefix("file:overrides/templates/");
    // With checkExistence, a missing override file counts as unresolved, so the engine falls
    // through to the classpath resolver. Without it, this first resolver would claim every
    // template name.
    resolver.setCheckExistence(true);
    setupTemplateResolver(resolver);
    return resolver;
  }

  @Bean
  public SpringTemplateEngine templateEngine() {
    SpringTemplateEngine engine = new SpringTemplateEngine();
    // These @Bean calls return the same singleton resolvers that the container registers.
    engine.addTemplateResolver(overridesFileSystemSpringTemplateResolver());
    engine.addTemplateResolver(templateResolver());
    return engine;
  }

  @Bean
  public ThymeleafViewResolver thymeleafViewResolver() {
    ThymeleafViewResolver resolver = new ThymeleafViewResolver();
    resolver.setTemplateEngine(templateEngine());
    resolver.setCharacterEncoding("UTF-8");
    return resolver;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    // Kept so addArgumentResolvers can hand the same list to JaxRsFormPartMethodArgumentResolver.
    this.converters = converters;
    super.extendMessageConverters(converters);
    converters.replaceAll(mc -> {
      // Matches the exact class only, so subclasses, including the extension built below, are left
      // as they are.
      if (mc.getClass().equals(MappingJackson2HttpMessageConverter.class)) {
        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        // The pattern's Z writes the zone as a numeric offset such as +0300.
        builder.indentOutput(true).dateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));
        builder.applicationContext(applicationContext);
        // Objects with no serializable properties are written as {} instead of raising an error.
        builder.failOnEmptyBeans(false);
        // Under a JSON view (the lists' Summary) properties that name no view are written too, as
        // the models and the Future that carries them name none.
        builder.defaultViewInclusion(true);
        List<Module> modules = jacksonModuleProviders.stream()
            .map(JacksonModuleProvider::getModule).collect(Collectors.toList());
        // Passing an explicit list, even an empty one, replaces the builder's automatic detection
        // of well-known modules.
        builder.modules(modules);
        MappingJackson2HttpMessageConverterExtension converter = new MappingJackson2HttpMessageConverterExtension(builder.build());
        // Every object goes through the proxy replacer before Jackson writes it.
        converter.addPreprocessor(new HiberaneProxiesReplacer());
        return (HttpMessageConverter<Object>) converter;
      }
      return mc;
    });
  }

  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
    this.argumentResolvers = argumentResolvers;
    argumentResolvers.add(new PathVariableMapMethodArgumentResolverExtension());
    argumentResolvers.add(new RequestBodyAnnotationMethodArgumentResolver(applicationContext));
    argumentResolvers.add(new JaxRsFormPartMethodArgumentResolver(converters));
  }

  @Override
  public void addViewControllers(ViewControllerRegistry registry) {
    // Forwards internally, so the browser keeps "/" while /app handles the request.
    registry.addViewController("/").setViewName("forward:/app");
    // Integer.MIN_VALUE gives this view-controller mapping the highest precedence among handler
    // mappings, so "/" is matched before the default servlet handler.
    registry.setOrder(Integer.MIN_VALUE);
    super.addViewControllers(registry);
  }

  @Bean
  public DefaultRestExceptionHandlerAdvice defaultRestExceptionHandlerAdvice() {
    return new DefaultRestExceptionHandlerAdvice();
  }

  @Bean
  public ApiRequestMappingHandlerMapping workspaceRestRequestMappingHandlerMapping() {
    return new ApiRequestMappingHandlerMapping();
  }

  @Bean
  ResourcePropertiesCustomizerBeanPostProcessor resourcePropertiesBeanPostProcessot() {
    // Receives the autowired field, which may be null.
    return new ResourcePropertiesCustomizerBeanPostProcessor(staticResourcesLocationsCustomizers);
  }

  @Bean
  OverrideStaticResourcesLocationsCustomizer overrideStaticResourcesLocationsCustomizer() {
    return new OverrideStaticResourcesLocationsCustomizer();
  }

  private void setupTemplateResolver(AbstractConfigurableTemplateResolver resolver) {
    resolver.setSuffix(".html");
    resolver.setTemplateMode("HTML5");
    resolver.setCharacterEncoding("UTF-8");
    // Caching is on unless set explicitly or running under a development/test profile
    boolean cachable = true;
    // An explicit property wins over profiles. For example, spring.thymeleaf.cache=true with the
    // ide profile active still caches.
    if (env.containsProperty(PROPERTY_THYMELEAF_CACHE_ENABLED)) {
      cachable = env.getProperty(PROPERTY_THYMELEAF_CACHE_ENABLED, Boolean.class);
    } else if (env.acceptsProfiles("eclipse", "ide", "springBoot", "funcTest")) {
      cachable = false;
    }
    resolver.setCacheable(cachable);
  }

}
