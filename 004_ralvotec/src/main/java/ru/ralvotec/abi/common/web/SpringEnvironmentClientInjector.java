/*
 * Collects every non-empty property the Spring environment can list and hands them to
 * PropertiesFileExporter as a script under the name "app", together with exclude and include
 * prefix patterns, then puts that script into the view model as "properties". The patterns start
 * as the default arrays or those given to the constructor. setConfigurers may later replace them
 * with longer arrays that also hold each configurer's patterns. inject reads whichever arrays are
 * current when it runs.
 */
package ru.ralvotec.abi.common.web;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.web.servlet.ModelAndView;

import ru.ralvotec.common.gwt.PropertiesFileExporter;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Выбирает публичные параметры окружения приложения (env) и публикует их в JavaScript-переменной,
 *              доступной на клиенте.
 */
public class SpringEnvironmentClientInjector {

    /** Паттерны исключаемых параметров */
    public static final String DEFAULT_EXCLUDES[] = {
            "security.",                                    // все настройки Spring Security Boot-а в целом
            "spring.",                                      // лишние настройки Spriing Boot-а
            "workspace.db.",                                // Все настройки базы данных
            "workspace.liquibase.",                         // Настройки Liquibase
            "workspace.security.password-encoder-strength", // Сила шифрование
            "workspace.security.rememberme.key",            // Ключи шифрования
            "workspace.security.saml.key-store",
    };

    /** Паттерны включаемых параметров */
    public static final String DEFAULT_INCLUDESS[] = {
            "workspace.",
            "stimate.",
            "workspace.security.saml",
    };

    //======================================================================================================================

    /** Окружение приложения, в котором список параметров может быть актуализирован */
    private final ConfigurableEnvironment env;

    /** Паттерны исключаемых параметров */
    private String[] excludes;

    /** Паттерны включаемых параметров */
    private String[] includes;

    //======================================================================================================================

    public SpringEnvironmentClientInjector(ConfigurableEnvironment env) {
        // Stores references to the shared public default arrays. setConfigurers never writes into
        // them; it builds new arrays instead.
        this(env, DEFAULT_EXCLUDES, DEFAULT_INCLUDESS);
    }

    /**
     * The arrays are kept as given, without copying.
     */
    public SpringEnvironmentClientInjector(ConfigurableEnvironment env, String[] excludes, String[] includes) {
        this.env = env;
        this.excludes = excludes;
        this.includes = includes;
    }

    //======================================================================================================================

    @SuppressWarnings("rawtypes")
    public void inject(ModelAndView modelAndView) {
        Preconditions.checkNotNull(modelAndView);

        Properties properties = new Properties();

        // Only EnumerablePropertySource instances can list their names. Other sources are skipped,
        // so their properties can reach the client only if an enumerable source also names them.
        for (PropertySource<?> propertySource : env.getPropertySources()) {
            if (propertySource instanceof EnumerablePropertySource) {
                EnumerablePropertySource enumerablePropertySource = (EnumerablePropertySource) propertySource;
                for (String propertyName : enumerablePropertySource.getPropertyNames()) {
                    // The value is resolved through the whole environment, not through the source
                    // being scanned. A name defined in two sources is therefore set twice to the
                    // same value, the one with the highest precedence. For example, "workspace.x"
                    // set to "a" in an override source and to "b" in application properties yields
                    // "a" both times.
                    String propertyValue = env.getProperty(propertyName);
                    // Null and empty values are dropped, so the client never sees a key whose
                    // value is blank.
                    if (!Strings.isNullOrEmpty(propertyValue)) {
                        properties.setProperty(propertyName, propertyValue);
                    }
                }
            }
        }

        // Filtering by excludes and includes is left to the exporter; this class only gathers the
        // raw values and passes the patterns on.
        String propertiesJs = PropertiesFileExporter.asJsScript("app", properties, excludes, includes);

        modelAndView.addObject("properties", propertiesJs);
    }

    /**
     * With required = false, Spring may not call this method when no configurer beans exist. The
     * early return also covers a null or empty list.
     */
    @Autowired(required = false)
    public void setConfigurers(List<SpringEnvironmentClientInjectorConfigurer> configurers) {
        if (Lists.isNullOrEmpty(configurers)) { return; }

        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
        // addAll. Without the copy, addAll would throw UnsupportedOperationException.
        List<String> excludes = new ArrayList<>(Arrays.asList(this.excludes));
        List<String> includes = new ArrayList<>(Arrays.asList(this.includes));
        // Patterns are appended in list order and duplicates are kept. Calling the method twice
        // appends every configurer's patterns again.
        for (SpringEnvironmentClientInjectorConfigurer configurer : configurers) {
            List<String> configurerExcludes = configurer.getExcludes();
            if (configurerExcludes != null) {
                excludes.addAll(configurerExcludes);
            }

            List<String> configurerIncludes = configurer.getIncludes();
            if (configurerIncludes != null) {
                includes.addAll(configurerIncludes);
            }
        }

        // The fields are replaced with new arrays, so a later inject call sees the merged
        // patterns.
        this.excludes = excludes.toArray(new String[0]);
        this.includes = includes.toArray(new String[0]);
    }
}
