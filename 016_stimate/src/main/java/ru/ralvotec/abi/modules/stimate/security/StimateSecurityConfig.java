/*
 * Adds optional authentication filters and a session policy to the HTTP security setup, and makes
 * a custom SAML WebSSOProfileConsumer the primary bean. The configurer reads the properties bean
 * only when the security setup applies it, not when the bean is created. Each enabled login mode,
 * session id or PFR passport, inserts its own filter before the username/password filter. The
 * session policy is set whether or not either mode is on.
 */
package ru.ralvotec.abi.modules.stimate.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.web.pfr.PfrLoginPassportManager;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.stimate.security.services.impl.StimateSessionTokenAuthenticationFilter;
import ru.ralvotec.abi.modules.stimate.security.services.pfr.StimatePfrPassportAuthenticationFilter;
import ru.ralvotec.abi.modules.stimate.security.services.session.StimateSessionService;
import ru.ralvotec.abi.modules.stimate.security.sso.KristaWebSSOProfileConsumerImpl;

@Configuration
public class StimateSecurityConfig {
	@Autowired
	private StimateSecurityConfigurationProperties properties;

	@Bean
	public HttpSecurityConfigurer stimateSecurityHttpSecurityConfigurer(AuthenticationManager authenticationManager,
			SecurityGateway securityGateway, PfrLoginPassportManager pfrLoginPassportManager,
			StimateSessionService sessionService) {
		// The flags are read inside the lambda, so their values at the moment the configurer runs
		// decide which filters are installed. With both flags off, only the session policy is
		// applied.
		return http -> {
			try {
				if (properties.isLoginBySessionIdEnabled())
					http.addFilterBefore(
							new StimateSessionTokenAuthenticationFilter(authenticationManager, securityGateway,
									sessionService),
							UsernamePasswordAuthenticationFilter.class);
				if (properties.isLoginByPfrPassportEnabled())
					http.addFilterBefore(
							new StimatePfrPassportAuthenticationFilter(authenticationManager, pfrLoginPassportManager),
							UsernamePasswordAuthenticationFilter.class);
				// NEVER means Spring Security does not create an HTTP session itself, but it still
				// uses one that already exists.
				http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.NEVER);
			} catch (Exception e) {
				// Configuration calls on http declare checked Exception. Any failure here is
				// rethrown unchecked, which aborts the security setup instead of leaving it
				// half-configured.
				throw new RuntimeException("Ошибка при инициализации менеджера сессий", e);
			}

		};
	}

	@Bean
	@Primary
	public WebSSOProfileConsumer kristaWebSSOprofileConsumer() {
		return new KristaWebSSOProfileConsumerImpl();
	}

}
