/*
 * Boots a minimal Spring web context with the SAML configuration and drives its security filter
 * chain with mock requests. A one-IdP metadata file is written, the first IdP's metadata setting
 * is pointed at it, and two checks run through the FilterChainProxy: a login naming that IdP
 * redirects to its sign-on address with a SAML request, and the service provider metadata is
 * served.
 */
package ru.ralvotec.abi.modules.security.saml.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

class WorkspaceSecuritySamlConfigTest {

	@Test
	void samlLoginRedirectsToTheIdpFromTheSettingsAndSpMetadataIsServed() throws Exception {
		// The setting takes a path, hence a temp file; the finally block removes it whether the
		// test passes or fails, after try-with-resources has closed the context.
		Path metadata = Files.createTempFile("idp", ".xml");
		try (AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext()) {
			Files.write(metadata, ("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.test/idp\">"
					+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
					+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.test/sso\"/>"
					+ "</md:IDPSSODescriptor></md:EntityDescriptor>").getBytes(StandardCharsets.UTF_8));
			context.setServletContext(new MockServletContext());
			// Added first, this source outranks any other property source; the key binds the file
			// path to the metadata of the IdP at index 0.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
					Collections.singletonMap(WorkspaceSecuritySamlProperties.PREFIX + ".idps[0].metadata", metadata.toString())));
			context.register(SecurityConfig.class, WorkspaceSecuritySamlProperties.class, WorkspaceSecuritySamlConfig.class);
			context.refresh();
			FilterChainProxy filterChain = context.getBean(FilterChainProxy.class);

			// The idp parameter is the entity id written in the metadata file, so the expected
			// target is that file's HTTP-Redirect SSO location.
			MockHttpServletResponse login = get(filterChain, "/saml/login", "https://idp.test/idp");
			assertEquals(302, login.getStatus());
			assertTrue(login.getRedirectedUrl().startsWith("https://idp.test/sso?SAMLRequest="));

			MockHttpServletResponse spMetadata = get(filterChain, "/saml/metadata", null);
			assertEquals(200, spMetadata.getStatus());
			assertTrue(spMetadata.getContentAsString().contains("entityID=\"ru:ralvotec:workspace:sp\""));
		} finally {
			Files.delete(metadata);
		}
	}

	private static MockHttpServletResponse get(FilterChainProxy filterChain, String path, String idp) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		// Spring Security's request matchers read the servlet path, which MockHttpServletRequest
		// does not derive from the URI passed to its constructor.
		request.setServletPath(path);
		if (idp != null) {
			request.setParameter("idp", idp);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		filterChain.doFilter(request, response, new MockFilterChain());
		return response;
	}

	/**
	 * Builds a proxy whose methods return null, except hashCode and equals, which use identity so
	 * the container can still store and compare the bean.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T unused(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
						: "equals".equals(method.getName()) ? proxy == args[0] : null);
	}

	/**
	 * The workspace security setup in short: the configurers first, everything else authenticated.
	 */
	@Configuration
	@EnableWebSecurity
	@EnableConfigurationProperties
	static class SecurityConfig extends WebSecurityConfigurerAdapter {

		@Autowired
		private List<HttpSecurityConfigurer> configurers;

		@Override
		protected void configure(HttpSecurity http) throws Exception {
			http.csrf().disable();
			configurers.forEach(c -> c.configure(http));
			// Comes after the configurers because Spring Security requires anyRequest to be the
			// last matcher; rules a configurer adds only count if added before it.
			http.authorizeRequests().anyRequest().authenticated();
		}

		/**
		 * Exposes the adapter's authentication manager as a bean so other beans in the context can
		 * inject it.
		 */
		@Bean
		@Override
		public AuthenticationManager authenticationManagerBean() throws Exception {
			return super.authenticationManagerBean();
		}

		@Bean
		Extensions extensions() {
			return unused(Extensions.class);
		}

		@Bean
		UserRepository userRepository() {
			return unused(UserRepository.class);
		}

		@Bean
		SecurityManagerService securityManagerService() {
			return unused(SecurityManagerService.class);
		}
	}
}
