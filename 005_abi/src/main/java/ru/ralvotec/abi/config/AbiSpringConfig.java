/*
 * Spring configuration for the application. It imports the workspace, web, BIRT reporting and
 * message broker configurations plus an XML context, and scans the package of
 * VfsConfigurationProperties. It defines three beans: one wires the injected storage into the
 * virtual file system factory, one adjusts HTTP security, and one points BIRT views at a report
 * directory that can differ per configuration. The security configurer swaps in a nested session
 * fixation strategy that marks each replaced session, so other code can detect it through
 * SESSION_INVALIDATED_BY_FIXATION.
 */
package ru.ralvotec.abi.config;

import com.google.common.base.Strings;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;
import org.springframework.web.filter.RequestContextFilter;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionDbParams;
import ru.ralvotec.abi.modules.messaging.WorkspaceMessageBrokerConfiguration;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.birt.spring.BirtConfiguration;
import ru.ralvotec.birt.spring.BirtViewConfigurer;
import ru.ralvotec.common.vfs.Storage;
import ru.ralvotec.common.vfs.VfsConfigurationProperties;
import ru.ralvotec.common.vfs.spring.VirtualFileSystemFactory;
import ru.ralvotec.workspace.config.WorkspaceSpringConfig;
import ru.ralvotec.workspace.config.WorkspaceWebSpringConfig;

@Configuration
@Import({
    WorkspaceSpringConfig.class,
    WorkspaceWebSpringConfig.class,
    BirtConfiguration.class, // Имопрт конфигурации для работы с отчетами библиотеки BIRT
    WorkspaceMessageBrokerConfiguration.class, // Импорт общей конфигурации для сервиса брокера сообщений (workspace)
})
@ImportResource("classpath:gw-com-context.xml")
@ComponentScan(basePackageClasses = VfsConfigurationProperties.class)
public class AbiSpringConfig {
    /**
     * Имя атрибута, которым помечается сессия, замененная новой стратегией защиты от фиксации сессии.
     */
    public static final String SESSION_INVALIDATED_BY_FIXATION = "stimate.security.InvalidatedBySessionFixationProtectionStrategy";

    // Marks the outgoing session before its attributes are copied and keeps the mark out of the
    // copy, so only the discarded session carries the flag.
    private static final class StimateSessionFixationProtectionStrategy extends SessionFixationProtectionStrategy{
        @Override
        protected Map<String, Object> extractAttributes(HttpSession session) {
            // старая сессия помечается атрибутом, в новую сессию он не переносится
            session.setAttribute(SESSION_INVALIDATED_BY_FIXATION, true);
            Map<String, Object> attributes = super.extractAttributes(session);
            // The map from the parent can contain the mark set just above, so it is removed here;
            // otherwise the new session would also appear invalidated.
            attributes.remove(SESSION_INVALIDATED_BY_FIXATION);
            return attributes;
        }
    }


    // Builds the virtual file system factory over whichever Storage bean the container injects.
    @Bean
    public VirtualFileSystemFactory virtaulFileSystemFactory(final Storage storage) {
        VirtualFileSystemFactory bean = new VirtualFileSystemFactory();
        bean.setStorage(storage);
        return bean;
    }

    // Returns a callback that receives the HttpSecurity builder. The builder calls declare checked
    // exceptions, so any failure is rethrown as a RuntimeException from inside the lambda.
    @Bean
    public HttpSecurityConfigurer abiHttpSecurityConfigurer(){
        return http -> {
            try {
                // Each session replaced on authentication now gets the
                // SESSION_INVALIDATED_BY_FIXATION attribute, set by the nested strategy.
                http
                    .sessionManagement()
                    .sessionAuthenticationStrategy(new StimateSessionFixationProtectionStrategy());

                // адреса, доступные без аутентификации
                http.authorizeRequests().antMatchers(
                    "/stimate/security/configurations",
                    "/api//stimate/security/configurations",
                    "/stimate/security/user/workplaces*",
                    "/api/stimate/security/user/workplaces*",
                    "/stimate/security/configuration/users*",
                    "/api/stimate/security/configuration/users*",
                    "/stimate/security/configuration/org*",
                    "/api/stimate/security/configuration/org*",
                    "/stimate/security/configurations/users*",
                    "/api/stimate/security/configurations/users*",
                    "/login/StimateSecurityRpc.rpc").permitAll();
                // Placed ahead of LogoutFilter so the current request is bound to the thread
                // before logout handling and all later filters in the chain run.
                http.addFilterBefore(new RequestContextFilter(), LogoutFilter.class); // для Birt

            } catch (Exception e) {
                throw new RuntimeException("Ошибка при инициализации менеджера сессий", e);
            }
        };
    }

    // Each time the returned callback is applied to a BIRT view, it resolves the current user's
    // configuration name, loads that configuration's connection parameters and may override the
    // view's report directory.
    @Bean
    public BirtViewConfigurer birtViewConfigurer(ConnectionConfigGateway connectionConfigGateway,
            StimateSecurityService securityService) {
        return birtView -> {
            // The configuration name comes from the caller's user context, so users working in
            // different configurations can get different report directories.
            ConnectionDbParams connectionDbParams = connectionConfigGateway.getConnectionDbParams(securityService.getUserContext().getConfigName());
            String dir = connectionDbParams.getValueByName("BIRT REPORTS DIRECTORY");
            // If the value is null or empty, the view keeps whatever report directory it already
            // has.
            if (!Strings.isNullOrEmpty(dir)) {
                birtView.setReportsDirectory(dir);
            }
        };
    }
}
