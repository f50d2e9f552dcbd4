/*
 * Makes the integration base path of the stimate server accept a token instead of a browser
 * session. The first bean adds a token filter to the HTTP security setup and exempts that path
 * from CSRF checks. The second bean registers an authentication provider that checks credentials
 * through WorkspaceAuthenticator. Together they give the filter an AuthenticationManager that
 * holds this provider.
 */
package ru.ralvotec.abi.modules.stimate.integration.web.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.modules.security.config.AuthenticationManagerConfigurer;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticator;
import ru.ralvotec.abi.modules.stimate.integration.web.StimateIntegrationProperties;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Вызовы сервера сметы по адресам интеграции ({@code /integration/stimate/**}) аутентифицируются токеном
 * из заголовка Authorization, без сессии браузера.
 */
@Configuration
class StimateIntegrationSecurityConfig {

	/**
	 * A configurer that the security module applies to its HttpSecurity; the configured base path
	 * decides which requests the CSRF exemption covers.
	 */
	@Bean
	HttpSecurityConfigurer stimateIntegrationHttpSecurityConfigurer(StimateIntegrationProperties properties,
			AuthenticationManager authenticationManager, SecurityGateway securityGateway) {
		return http -> {
			// csrf() declares a checked Exception, so it is rethrown as a RuntimeException and the
			// bean fails at configuration time.
			try {
				// эти вызовы аутентифицирует только токен из заголовка Authorization, не cookie браузера, поэтому токен CSRF не нужен
				http.csrf().ignoringAntMatchers(properties.getBasePath() + "/**");
			} catch (Exception e) {
				throw new RuntimeException("Stimate integration security configuration error", e);
			}
			// The token filter runs ahead of the form login filter, so a request carrying the
			// token is authenticated before form login is tried.
			http.addFilterBefore(
					new StimateIntegrationTokenAuthenticationFilter(properties, authenticationManager, securityGateway),
					UsernamePasswordAuthenticationFilter.class);
		};
	}

	@Bean
	@Lazy
	AuthenticationManagerConfigurer stimateIntegrationAuthenticationManagerConfigurer(final Extensions extensions,
			@Lazy final UserRepository userRepository, @Lazy final SecurityManagerService securityManagerService) {
		// The provider delegates the check to WorkspaceAuthenticator, which is built from the user
		// repository, the security manager service and the workspace extensions.
		return auth -> auth.authenticationProvider(new StimateIntegrationAuthenticationProvider(
				new WorkspaceAuthenticator(userRepository, securityManagerService, extensions)));
	}
}
