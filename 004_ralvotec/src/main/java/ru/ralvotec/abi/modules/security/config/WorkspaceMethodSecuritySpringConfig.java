/*
 * Spring method-security configuration that turns on pre/post annotations and swaps in
 * workspace-specific expression handling and metadata lookup.
 */
package ru.ralvotec.abi.modules.security.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.ExpressionBasedAnnotationAttributeFactory;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.method.MethodSecurityMetadataSource;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

import ru.ralvotec.abi.modules.security.services.impl.WorkspaceMethodSecurityExpressionHandler;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceMethodSecurityMetadataSource;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WorkspaceMethodSecuritySpringConfig extends GlobalMethodSecurityConfiguration {
    @Override
    protected MethodSecurityMetadataSource customMethodSecurityMetadataSource() {
        // The attribute factory parses annotation expressions with the handler returned by
        // getExpressionHandler(), and the custom metadata source receives only this factory.
        ExpressionBasedAnnotationAttributeFactory attributeFactory = new ExpressionBasedAnnotationAttributeFactory(getExpressionHandler());
        return new WorkspaceMethodSecurityMetadataSource(attributeFactory);
    }

    @Override
    protected MethodSecurityExpressionHandler createExpressionHandler() {
        // Returns a new WorkspaceMethodSecurityExpressionHandler in place of the framework's
        // default handler.
        return new WorkspaceMethodSecurityExpressionHandler();
    }
}
