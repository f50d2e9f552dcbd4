package ru.ralvotec.abi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Parses AbiApp and the configuration classes it reaches (scan, imports, XML) into bean
 * definitions, without creating any bean.
 */
class AbiAppConfigurationTest {

    @Test
    void configurationClassesLoadTheirBeanDefinitions() {
        DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
        StandardEnvironment environment = new StandardEnvironment();
        // the project's test profile: the Stimate configuration DB condition then asks no Stimate server
        environment.setActiveProfiles("test.repository");
        new AnnotatedBeanDefinitionReader(registry, environment).register(AbiApp.class);

        ConfigurationClassPostProcessor processor = new ConfigurationClassPostProcessor();
        processor.setEnvironment(environment);
        processor.setResourceLoader(new DefaultResourceLoader(getClass().getClassLoader()));
        processor.setBeanClassLoader(getClass().getClassLoader());
        processor.postProcessBeanDefinitionRegistry(registry);

        List<String> names = Arrays.asList(registry.getBeanDefinitionNames());
        for (String expected : new String[] {
                // AbiApp
                "vfsStorage", "abiHttpSessionListenerImpl", "stimateSessionFilter", "stimateFileServlet",
                "deferredFilesServlet",
                // AbiSpringConfig, found by the scan, and what it imports (classes and the gateway XML)
                "abiSpringConfig", "virtaulFileSystemFactory", "abiHttpSecurityConfigurer",
                "birtViewConfigurer", "ru.ralvotec.workspace.config.WorkspaceSpringConfig", "dispatchGateway"}) {
            assertTrue(names.contains(expected), "no bean definition " + expected);
        }
    }
}
