/*
 * Wires certificate login into Spring Security. One bean adds a processing filter to the HTTP
 * filter chain; the filter is built with the login URL and the certificate repository, and uses
 * the shared authentication manager and the workspace failure handler. The other beans add
 * WorkspaceCertificateAuthenticationProvider to the authentication manager builder. Dependencies
 * are marked @Lazy, so they are resolved on first use rather than when the configuration loads.
 */
package ru.ralvotec.abi.modules.security.certificate.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import ru.ralvotec.abi.modules.security.certificate.CertificateSecurityConstants;
import ru.ralvotec.abi.modules.security.certificate.dao.CertificateUserAuthnDetailsRepository;
import ru.ralvotec.abi.modules.security.certificate.services.impl.CertificateAuthenticationProcessingFilter;
import ru.ralvotec.abi.modules.security.certificate.services.impl.WorkspaceCertificateAuthenticationProvider;
import ru.ralvotec.abi.modules.security.config.AuthenticationManagerConfigurer;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationFailureHandler;
import ru.ralvotec.abi.workspace.extensions.Extensions;

@Configuration
public class WorkspaceSecurityCertificateConfig {

	@Lazy
	@Autowired
	private CertificateUserAuthnDetailsRepository certificateAuthDetailsRepository;

	@Bean
	public HttpSecurityConfigurer certificateSecurityHttpSecurityConfigurer(AuthenticationManager authenticationManager) {
		// The lambda runs only when the configurer is applied to HttpSecurity; the filter is
		// created at that point, not when the bean is defined.
		return http -> {
			try {
				CertificateAuthenticationProcessingFilter certificateAuthenticationProcessingFilter = 
						new CertificateAuthenticationProcessingFilter(CertificateSecurityConstants.CERTIFICATE_LOGIN_PAGE_URL, certificateAuthDetailsRepository);
				// The manager and failure handler are set before the filter is put in the chain.
				certificateAuthenticationProcessingFilter.setAuthenticationManager(authenticationManager);
				certificateAuthenticationProcessingFilter.setAuthenticationFailureHandler(new WorkspaceAuthenticationFailureHandler());
				// Puts the filter right after BasicAuthenticationFilter in the chain.
				http.addFilterAfter(certificateAuthenticationProcessingFilter, BasicAuthenticationFilter.class);
			} catch (Exception e) {
				// Any failure while building or adding the filter is rethrown unchecked, with the
				// cause kept.
				throw new RuntimeException("Certificate spring security configuration error", e);
			}
		};
	}

	@Bean
	@Lazy
	public AuthenticationManagerConfigurer workspaceCertificateAuthenticationManagerConfigurer(final Extensions extensions, 
			@Lazy final UserRepository userRepository, 
			@Lazy final SecurityManagerService securityManagerService) {
		return authn -> {			
			// In a @Configuration class, Spring proxies calls between @Bean methods, so this call
			// returns the container's provider bean instead of a fresh instance.
			authn.authenticationProvider(workspaceCertificateAuthenticationProvider(extensions, userRepository, securityManagerService));
		};
	}
	
	@Bean
	@Lazy
	public WorkspaceCertificateAuthenticationProvider workspaceCertificateAuthenticationProvider(
			final Extensions extensions, 
			@Lazy final UserRepository userRepository, 
			@Lazy final SecurityManagerService securityManagerService) {
		return new WorkspaceCertificateAuthenticationProvider(extensions, userRepository, securityManagerService);
	}

}
