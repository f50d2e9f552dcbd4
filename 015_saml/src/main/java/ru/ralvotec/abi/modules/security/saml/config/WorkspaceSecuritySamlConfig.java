/*
 * Spring configuration that wires SAML 2 single sign-on from spring-security-saml2 into the
 * workspace's Spring Security setup. Settings from WorkspaceSecuritySamlProperties feed the key
 * store, the service provider's address and entity id, the success and failure URLs, and the IdP
 * metadata list. A single CachingMetadataManager merges the configured IdP metadata with any other
 * MetadataProvider beans, and the login entry point, the response filter and the metadata filters
 * all share it. The filters are created inside an HttpSecurityConfigurer and added to the security
 * chain. The SAML response then goes through the authentication manager to the lazily built
 * WorkspaceSamlAuthenticationProvider.
 */
package ru.ralvotec.abi.modules.security.saml.config;

import com.google.common.base.Strings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ResourceBackedMetadataProvider;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.context.SAMLContextProviderLB;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.log.SAMLLogger;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.util.VelocityFactory;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import ru.ralvotec.abi.modules.security.config.AuthenticationManagerConfigurer;
import ru.ralvotec.abi.modules.security.config.HttpSecurityConfigurer;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.saml.SamlSecurityConstants;
import ru.ralvotec.abi.modules.security.saml.services.impl.SamlResourceDelegate;
import ru.ralvotec.abi.modules.security.saml.services.impl.WorkspaceSamlAuthenticationProvider;
import ru.ralvotec.abi.modules.security.saml.services.impl.WorkspaceSamlMetadataProvider;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * Компоненты SAML 2 (spring-security-saml2): метаданные IdP из настроек workspace.security.saml.*,
 * ключи SP, точка входа /saml/login, приём ответа IdP на /saml/SSO и метаданные SP на /saml/metadata.
 */
@Configuration
public class WorkspaceSecuritySamlConfig {

	/**
	 * Один таймер на все перечитывания метаданных IdP.
	 */
	private final Timer metadataTimer = new Timer("saml-metadata", true);

	/**
	 * Declared static, as Spring expects for bean factory post-processors, so the container can
	 * create it before this configuration instance and its other beans.
	 */
	@Bean
	public static SAMLBootstrap samlBootstrap() {
		return new SAMLBootstrap();
	}

	/**
	 * Static as well, so the container can create it without first instantiating this
	 * configuration class.
	 */
	@Bean
	static WebSSOProfileConsumerConfigurerBeanPostProcessor webSSOProfileConsumerConfigurerBeanPostProcessor() {
		return new WebSSOProfileConsumerConfigurerBeanPostProcessor();
	}

	/**
	 * The pool must be initialized before use, and the metadata providers and both message
	 * bindings use this one pool.
	 */
	@Bean(initMethod = "initialize")
	public StaticBasicParserPool samlParserPool() {
		return new StaticBasicParserPool();
	}

	@Bean
	public ParserPoolHolder samlParserPoolHolder() {
		return new ParserPoolHolder();
	}

	@Bean
	public SAMLLogger samlLogger() {
		return new SAMLDefaultLogger();
	}

	/**
	 * One password opens both the key store and its default key, and only that alias is given a
	 * key password, so it is the only entry that can be unlocked.
	 */
	@Bean
	public KeyManager samlKeyManager(WorkspaceSecuritySamlProperties properties, ResourceLoader resourceLoader) {
		return new JKSKeyManager(resourceLoader.getResource(properties.getKeyStoreResource()), properties.getKeyStorePassword(),
				Collections.singletonMap(properties.getKeyStoreDefaultkey(), properties.getKeyStorePassword()),
				properties.getKeyStoreDefaultkey());
	}

	/**
	 * За балансировщиком адрес SP берётся из service-provider-base-url, иначе из запроса.
	 */
	@Bean
	public SAMLContextProvider samlContextProvider(WorkspaceSecuritySamlProperties properties) {
		// With no base URL set, the service provider's address is taken from each incoming
		// request.
		if (Strings.isNullOrEmpty(properties.getServiceProviderBaseUrl())) {
			return new SAMLContextProviderImpl();
		}
		URI baseUrl = URI.create(properties.getServiceProviderBaseUrl());
		SAMLContextProviderLB provider = new SAMLContextProviderLB();
		provider.setScheme(baseUrl.getScheme());
		provider.setServerName(baseUrl.getHost());
		// For an https base URL with no port, getPort() returns -1, so 443 is used and the port is
		// left out of request URLs. An explicit port such as 8443 is used and kept in the URLs.
		provider.setServerPort(baseUrl.getPort() != -1 ? baseUrl.getPort() : "https".equals(baseUrl.getScheme()) ? 443 : 80);
		provider.setIncludeServerPortInRequestURL(baseUrl.getPort() != -1);
		// A path of "/app/" becomes "/app", and an empty path stays empty. Only one trailing slash
		// is removed, and nullToEmpty covers URIs with no path.
		provider.setContextPath(Strings.nullToEmpty(baseUrl.getPath()).replaceAll("/$", ""));
		return provider;
	}

	@Bean
	public ExtendedMetadata samlExtendedMetadata() {
		// IdP discovery is off and the generated metadata is not signed.
		ExtendedMetadata extendedMetadata = new ExtendedMetadata();
		extendedMetadata.setIdpDiscoveryEnabled(false);
		extendedMetadata.setSignMetadata(false);
		return extendedMetadata;
	}

	/**
	 * Метаданные всех IdP: файлы из настроек (с адресом выхода для клиента) и прочие MetadataProvider
	 * других модулей.
	 */
	@Bean
	public CachingMetadataManager metadata(WorkspaceSecuritySamlProperties properties, ParserPool samlParserPool,
			ExtendedMetadata samlExtendedMetadata, @Autowired(required = false) List<MetadataProvider> metadataProviders)
			throws MetadataProviderException, ResourceException {
		// Configured IdPs go into the list first, in the order the settings give them, followed by
		// providers from other modules.
		List<MetadataProvider> providers = new ArrayList<>();
		for (WorkspaceSecuritySamlProperties.Idp idp : properties.getIdps()) {
			// Every configured IdP gets its own provider over its metadata location. They all
			// share the one timer that refreshes them.
			ResourceBackedMetadataProvider resourceProvider = new ResourceBackedMetadataProvider(metadataTimer,
					new SamlResourceDelegate(idp.getMetadata()));
			resourceProvider.setParserPool(samlParserPool);
			WorkspaceSamlMetadataProvider provider = new WorkspaceSamlMetadataProvider(resourceProvider, samlExtendedMetadata);
			// The trust check is turned off for each wrapped provider, whether configured or
			// contributed.
			provider.setMetadataTrustCheck(false);
			// Only configured IdPs carry a logout URL for the client. Contributed providers get
			// none.
			provider.setLogoutServiceUrl(idp.getLogoutServiceUrl());
			providers.add(provider);
		}
		// The list is injected with required = false, so it is null when no MetadataProvider bean
		// exists.
		if (metadataProviders != null) {
			for (MetadataProvider metadataProvider : metadataProviders) {
				// A MetadataManager is itself a MetadataProvider, so it is skipped to keep one
				// manager from being nested inside another.
				if (metadataProvider instanceof MetadataManager) {
					continue;
				}
				WorkspaceSamlMetadataProvider provider = new WorkspaceSamlMetadataProvider(metadataProvider, samlExtendedMetadata);
				provider.setMetadataTrustCheck(false);
				providers.add(provider);
			}
		}
		return new CachingMetadataManager(providers);
	}

	@Bean
	public SAMLProcessor samlProcessor(ParserPool samlParserPool) {
		// Requests and responses can travel by HTTP redirect with deflate or by HTTP POST. The
		// POST binding renders its form with the library's Velocity engine.
		return new SAMLProcessorImpl(Arrays.asList(new HTTPRedirectDeflateBinding(samlParserPool),
				new HTTPPostBinding(samlParserPool, VelocityFactory.getEngine())));
	}

	@Bean
	public WebSSOProfile webSSOprofile() {
		return new WebSSOProfileImpl();
	}

	@Bean
	public WebSSOProfileConsumer webSSOprofileConsumer() {
		return new WebSSOProfileConsumerImpl();
	}

	@Bean
	public MetadataGenerator samlMetadataGenerator(WorkspaceSecuritySamlProperties properties, ExtendedMetadata samlExtendedMetadata,
			KeyManager samlKeyManager) {
		MetadataGenerator generator = new MetadataGenerator();
		generator.setEntityId(properties.getEntityId());
		// Without a configured base URL the generator has none, and the base URL comes from the
		// request instead.
		if (!Strings.isNullOrEmpty(properties.getServiceProviderBaseUrl())) {
			generator.setEntityBaseURL(properties.getServiceProviderBaseUrl());
		}
		generator.setExtendedMetadata(samlExtendedMetadata);
		generator.setIncludeDiscoveryExtension(false);
		// The key manager supplies the certificates published in the generated service provider
		// metadata.
		generator.setKeyManager(samlKeyManager);
		return generator;
	}

	/**
	 * Фильтры SAML собираются здесь, а не бинами, чтобы контейнер не поставил их вне цепочки
	 * Spring Security.
	 */
	@Bean
	public HttpSecurityConfigurer samlSecurityHttpSecurityConfigurer(AuthenticationManager authenticationManager,
			WorkspaceSecuritySamlProperties properties, MetadataManager metadata, MetadataGenerator samlMetadataGenerator,
			SAMLContextProvider samlContextProvider, SAMLProcessor samlProcessor, WebSSOProfile webSSOprofile,
			SAMLLogger samlLogger, KeyManager samlKeyManager) {
		// The lambda runs when the security chain is configured, and a fresh set of filter
		// instances is built on each run.
		return http -> {
			try {
				MetadataDisplayFilter metadataDisplayFilter = new MetadataDisplayFilter();
				metadataDisplayFilter.setManager(metadata);
				metadataDisplayFilter.setContextProvider(samlContextProvider);
				metadataDisplayFilter.setKeyManager(samlKeyManager);

				// The generator filter adds this service provider's metadata to the shared manager
				// and hands the display filter the same manager for /saml/metadata.
				MetadataGeneratorFilter metadataGeneratorFilter = new MetadataGeneratorFilter(samlMetadataGenerator);
				metadataGeneratorFilter.setManager(metadata);
				metadataGeneratorFilter.setDisplayFilter(metadataDisplayFilter);

				WebSSOProfileOptions profileOptions = new WebSSOProfileOptions();
				// Authentication requests are sent without a Scoping element.
				profileOptions.setIncludeScoping(false);
				SAMLEntryPoint samlEntryPoint = new SAMLEntryPoint();
				// The entry point starts login at LOGIN_PAGE_URL and picks the IdP from the shared
				// metadata.
				samlEntryPoint.setFilterProcessesUrl(SamlSecurityConstants.LOGIN_PAGE_URL);
				samlEntryPoint.setDefaultProfileOptions(profileOptions);
				samlEntryPoint.setWebSSOprofile(webSSOprofile);
				samlEntryPoint.setSamlLogger(samlLogger);
				samlEntryPoint.setContextProvider(samlContextProvider);
				samlEntryPoint.setMetadata(metadata);

				SAMLProcessingFilter samlProcessingFilter = new SAMLProcessingFilter();
				samlProcessingFilter.setSAMLProcessor(samlProcessor);
				samlProcessingFilter.setContextProvider(samlContextProvider);
				samlProcessingFilter.setAuthenticationManager(authenticationManager);
				SavedRequestAwareAuthenticationSuccessHandler successHandler = new SavedRequestAwareAuthenticationSuccessHandler();
				// After a successful SAML login the user returns to the saved request, or to the
				// configured success URL if none was saved.
				successHandler.setDefaultTargetUrl(properties.getSuccessUrl());
				samlProcessingFilter.setAuthenticationSuccessHandler(successHandler);
				// Any failed SAML authentication redirects to the configured fail URL.
				samlProcessingFilter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler(properties.getFailUrl()));

				// The metadata generator goes ahead of ChannelProcessingFilter, so the service
				// provider metadata exists before the SAML filters placed after
				// BasicAuthenticationFilter run.
				http.addFilterBefore(metadataGeneratorFilter, ChannelProcessingFilter.class);
				http.addFilterAfter(metadataDisplayFilter, BasicAuthenticationFilter.class);
				http.addFilterAfter(samlEntryPoint, BasicAuthenticationFilter.class);
				http.addFilterAfter(samlProcessingFilter, BasicAuthenticationFilter.class);
				// the login form's SAML extension reads the IdP list before anyone is logged in
				http.authorizeRequests().antMatchers(SamlSecurityConstants.SAML_URL + "/**", "/api/security/saml/config").permitAll();
				// the IdP's page posts its signed response here from its own site, without the workspace's token
				http.csrf().ignoringAntMatchers(SamlSecurityConstants.SAML_URL + "/**");
			} catch (Exception e) {
				// Checked exceptions from the HttpSecurity builder are rethrown unchecked, because
				// the configurer lambda cannot throw them.
				throw new RuntimeException("SAML spring security configuration error", e);
			}
		};
	}

	@Bean
	@Lazy
	public AuthenticationManagerConfigurer workspaceSamlAuthenticationManagerConfigurer(final Extensions extensions,
			@Lazy final UserRepository userRepository,
			@Lazy final SecurityManagerService securityManagerService) {
		return authn -> {
			// Calling the @Bean method inside this @Configuration class goes through its proxy, so
			// the same singleton provider is registered, not a second instance.
			authn.authenticationProvider(workspaceSamlAuthenticationProvider(extensions, userRepository, securityManagerService));
		};
	}

	@Bean
	@Lazy
	public WorkspaceSamlAuthenticationProvider workspaceSamlAuthenticationProvider(final Extensions extensions,
			@Lazy final UserRepository userRepository,
			@Lazy final SecurityManagerService securityManagerService) {
		return new WorkspaceSamlAuthenticationProvider(extensions, userRepository, securityManagerService);
	}

}
