/*
 * Wires report serving into Spring MVC from the bound BirtProperties. It maps URLs under the base
 * path's /images/ to two places: the images folder beside the report designs, and the engine's
 * generated images under the working directory. It builds the report engine factory with the
 * default emitters. Only when anonymous access is allowed does it let any request under the base
 * path through security.
 */
package ru.ralvotec.birt.spring;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.birt.spring.core.BirtEngineFactory;
import ru.ralvotec.common.web.UriUtils;

@Configuration
@ComponentScan(basePackageClasses = BirtConfiguration.class)
@PropertySource(value = "classpath:birt.properties", ignoreResourceNotFound = true)
public class BirtConfiguration extends WebMvcConfigurerAdapter {
    @Autowired
    private BirtProperties birtProperties;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        String reportsDirectory = birtProperties.getReportsDirectory();
        String reportImagesDirecory = reportsDirectory + "/images/";
        // A servlet: prefix is stripped so the location is left unprefixed; with the default
        // "servlet:reports" this gives "reports/images/".
        if (reportImagesDirecory.startsWith(BirtProperties.REPORT_FOLDER_SERVLET_PREFIX)) {
            reportImagesDirecory = reportImagesDirecory.substring(BirtProperties.REPORT_FOLDER_SERVLET_PREFIX.length());
        }

        ResourceHandlerRegistration imagesRegistration = registry.addResourceHandler(UriUtils.concat(birtProperties.getBasePath(), "/images/**"))
                .addResourceLocations(reportImagesDirecory);

        // This is the same directory the controller hands views for generated images. The file:
        // prefix and trailing slash make files resolve inside it, e.g. "file:/cwd/birt/images/"
        // for the default working dir.
        Path generatedImagesDir = Paths.get(birtProperties.getWorkingDir(), BirtConstants.GENERATED_IMAGES_DIR_NAME);
        imagesRegistration
                .addResourceLocations(BirtProperties.REPORT_FOLDER_FILE_PREFIX + generatedImagesDir.toAbsolutePath().toString() + "/" );
    }

    @Bean
    public BirtEngineFactory engine() {
        BirtEngineFactory birtEngineFactory = new BirtEngineFactory();
        birtEngineFactory.setDefaultEmitters(birtProperties.getDefaultEmitters());
        return birtEngineFactory;
    }

    @Bean
    public HttpSecurityConfigurer birtHttpSecurityConfigurer() {
        return (HttpSecurity http) -> {
            // When anonymous access is off no rule is added, leaving the base path to the
            // application's other security rules.
            if (!birtProperties.isAnonymousAccessAllowed())
                return;

            try {
                http.authorizeRequests().antMatchers(birtProperties.getBasePath() + "/**").permitAll();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

}
