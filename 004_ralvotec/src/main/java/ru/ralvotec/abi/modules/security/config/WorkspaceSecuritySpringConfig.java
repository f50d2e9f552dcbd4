/*
 * Spring Security setup for the workspace web application: it registers the authentication
 * provider and any extra AuthenticationManagerConfigurer beans, then builds the HTTP filter chain
 * (public resources, form login, CSRF, session handling, remember-me, CSP) and declares the
 * supporting beans that chain uses. configure(HttpSecurity) runs its steps in a fixed order: fixed
 * public URLs first, then extension HttpSecurityConfigurer rules, then the catch-all authenticated
 * rule, then the CSP header writer. Several bean methods are called directly from configure, and
 * the @Configuration proxy makes those calls return the same singleton beans. The remember-me key
 * from the properties is used both by the filter chain and by the remember-me service bean, so the
 * two stay in step.
 */
package ru.ralvotec.abi.modules.security.config;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.session.SessionManagementFilter;

import ru.ralvotec.abi.modules.security.SecurityConfugurationProperties;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.filters.SecurityErrorHandlerFilter;
import ru.ralvotec.abi.modules.security.filters.WorkspaceContentSecurityPolicyHeaderWriter;
import ru.ralvotec.abi.modules.security.hibernate.SecurityHibernateEventsListener;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.UserAccountFinder;
import ru.ralvotec.abi.modules.security.services.WorkspacePersistentTokenRepository;
import ru.ralvotec.abi.modules.security.services.WorkspaceRememberMeService;
import ru.ralvotec.abi.modules.security.services.impl.DefaultUserAccountFinder;
import ru.ralvotec.abi.modules.security.services.impl.SpringSecurityIdentifiedAuditorAware;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationEntryPoint;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationFailureHandler;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationProvider;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationSuccessHandler;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceInvalidSessionStrategy;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceJdbcTokenRepositoryImpl;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceRememberMeServiceImpl;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceRememberMeTokensCleanerTask;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceUserDetailsService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetailsSource;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.common.gwt.web.GwtUrlUtils;

/**
 * Конфигурация spring security
 */
@Configuration
@Import(WorkspaceMethodSecuritySpringConfig.class)
@EnableWebSecurity
@ComponentScan(basePackageClasses = SecurityConfugurationProperties.class)
public class WorkspaceSecuritySpringConfig extends WebSecurityConfigurerAdapter {

    /**
     * Optional extension hooks; the empty default makes the forEach in configureGlobal do nothing
     * when no such beans exist.
     */
    @Autowired(required = false)
    private List<AuthenticationManagerConfigurer> authConfigurers = Collections.emptyList();
    /**
     * Optional extension hooks for the HTTP chain; they run before the catch-all rule, so their
     * URL rules are matched first.
     */
    @Autowired(required = false)
    private List<HttpSecurityConfigurer> httpConfigurers = Collections.emptyList();

    /**
     * Optional; whatever is injected, possibly null, is passed as is to the form login details
     * source.
     */
    @Autowired(required = false)
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;

    @Autowired
    @Lazy
    private WorkspaceRememberMeService rememberMeServices;

    @Autowired
    private UserDetailsService userDetailsService;

    /**
     * Optional; when present it is set on the ProviderManager in authenticationManager(), and the
     * bean declared below can fill it.
     */
    @Autowired(required = false)
    private AuthenticationEventPublisher authenticationEventPublisher;

    @Autowired
    private SecurityConfugurationProperties properties;

    @Autowired
    private Environment environment;

    /**
     * Optional CSP contributors handed to ContentSecurityPolicyBuilder; empty when none are
     * defined.
     */
    @Autowired(required = false)
    private List<ContentSecurityPolicyProvider> cspProviders = Collections.emptyList();

    /**
     * Конфигурация placeholder (@null@ - значение null в свойствах)
     *
     * @return
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        // Static because a placeholder configurer is a BeanFactoryPostProcessor and must exist
        // before this configuration class is instantiated.
        PropertySourcesPlaceholderConfigurer bean = new PropertySourcesPlaceholderConfigurer();
        // A property whose value is the text @null@ is injected as null instead of as that string.
        bean.setNullValue("@null@");
        return bean;
    }

    /**
     * Конфигурация аутентификации
     *
     * @param auth
     * @param workspaceAuthenticationProvider
     * @throws Exception
     */
    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth, WorkspaceAuthenticationProvider workspaceAuthenticationProvider)
            throws Exception {
        // The workspace provider is added before the extension configurers run, so the
        // ProviderManager tries it first and extension providers come after it.
        auth.authenticationProvider(workspaceAuthenticationProvider);
        authConfigurers.forEach(e -> e.configure(auth));
    }

    /**
     * Провайдер аутентификации
     *
     * @param extensions
     * @param userRepository
     * @param securityManagerService
     * @return
     */
    @Bean
    @Lazy
    public WorkspaceAuthenticationProvider workspaceAuthenticationProvider(Extensions extensions, @Lazy UserRepository userRepository,
                                                                           @Lazy SecurityManagerService securityManagerService) {
        // The repository and security manager arrive as lazy proxies, so creating the provider
        // does not force those beans to be created.
        return new WorkspaceAuthenticationProvider(extensions, userRepository, securityManagerService);
    }

    /**
     * Конфигурация http спецификации
     *
     * @param http
     * @throws Exception
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // URL rules are checked in the order they are declared, so these static resources, the
        // login page and gwt-log paths are open before the catch-all authenticated rule added at
        // the end of this method; each and() returns the same HttpSecurity, so cfg and http are
        // one builder.
        HttpSecurity cfg = http.authorizeRequests().antMatchers("/**/*.css",
                "/**/*.js",
                "/**/SecurityRpc.rpc",
                "/**/*.ico",
                "/**/*.png",
                "/**/*.gif",
                "/**/*.jpg",
                "/**/*.css.map",
                "/**/*.ttf",
                "/**/*.ttf?v=*",
                "/**/*.woff",
                "/**/*.woff?v=*",
                "/**/*.woff2",
                "/**/*.woff2?v=*",
                "/**/*.eot",
                "/**/*.eot?v=*",
                "/**/*.svg",
                "/**/*.svg?v=*",
                "/login",
                "/login?*", "/**/gwt-log/*")
                .permitAll()
                .and().formLogin()
                .loginPage("/login")
                .permitAll()
                .authenticationDetailsSource(authenticationDetailsSource)
                .failureHandler(new WorkspaceAuthenticationFailureHandler())
                .successHandler(new WorkspaceAuthenticationSuccessHandler())
                .and()
                // токен в cookie XSRF-TOKEN, клиент возвращает его заголовком X-XSRF-TOKEN или полем _csrf;
                // вызовы GWT-RPC несут заголовок X-GWT-Permutation, который страница чужого сайта послать не может,
                // а без него RemoteServiceDispatcher вызов отклоняет
                .csrf().csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .ignoringRequestMatchers(GwtUrlUtils::isGwtRpcRequest)
                .and()
                .headers().frameOptions().disable()
                .cacheControl()
                .disable()
                .and()
                .exceptionHandling().authenticationEntryPoint(authenticationEntryPoint())
                .and()
                .sessionManagement().withObjectPostProcessor(new ObjectPostProcessor<SessionManagementFilter>() {
                    // Runs when the SessionManagementFilter is built, giving the finished filter
                    // the workspace invalid-session strategy.
                    @Override
                    public <O extends SessionManagementFilter> O postProcess(O object) {
                        // Goes through the @Configuration proxy, so this returns the singleton
                        // bean from invalidSessionStrategy(), configured with the logout URL from
                        // the properties.
                        object.setInvalidSessionStrategy(invalidSessionStrategy());
                        return object;
                    }
                })
                .and()
                .addFilterBefore(new SecurityErrorHandlerFilter(rememberMeServices), RememberMeAuthenticationFilter.class);

        // Remember-me is added to the chain only when the properties enable it; otherwise no
        // remember-me services are registered on the chain here.
        if (properties.getRememberme().isEnabled()) {
            // The key must match the one given to WorkspaceRememberMeServiceImpl in
            // workspaceRememberMeService, because remember-me tokens are checked against that key.
            cfg = cfg.rememberMe().rememberMeServices(rememberMeServices).key(properties.getRememberme().getKey()).and();
        }
        // Sets the user details service that HttpSecurity shares with its configurers.
        cfg.userDetailsService(userDetailsService);
        // Extension rules are added after the public URLs and before the catch-all, so an
        // extension can open or restrict paths of its own.
        httpConfigurers.forEach(e -> e.configure(http));
        // Any request not matched by an earlier rule needs an authenticated user; this must stay
        // last, or it would shadow rules added after it.
        cfg.authorizeRequests().anyRequest().authenticated();
        // The CSP header writer is added after all other header settings; it is skipped entirely
        // when the properties disable CSP.
        configureContentSecurityPolicy(cfg);
    }

    /**
     * Менеджер аутентификации с публикатором событий аутентификации
     *
     * @return
     * @throws Exception
     */
    @Override
    protected AuthenticationManager authenticationManager() throws Exception {
        // The parent builds the manager from configureGlobal, which holds the workspace provider
        // and any extension providers.
        AuthenticationManager authenticationManager = super.authenticationManager();
        // The event publisher can only be set on a ProviderManager, so any other manager type is
        // returned unchanged.
        if (authenticationManager instanceof ProviderManager) {
            ProviderManager providerManager = (ProviderManager) authenticationManager;
            providerManager.setAuthenticationEventPublisher(authenticationEventPublisher);
        }
        return authenticationManager;
    }

    /**
     * Точка входа аутентификации
     *
     * @return
     */
    @Bean
    public WorkspaceAuthenticationEntryPoint authenticationEntryPoint() {
        // Unauthenticated requests are sent to this entry point with the /login page; the same
        // instance is used by the HTTP chain and by the filter below.
        return new WorkspaceAuthenticationEntryPoint("/login");
    }

    /**
     * Фильтр отлова AuthenticationException & AccessDeniedException
     *
     * @return
     */
    @Bean
    public ExceptionTranslationFilter exceptionTranslationFilter() {
        // The call returns the singleton entry point through the configuration proxy, so this
        // filter and the HTTP chain share one entry point.
        return new ExceptionTranslationFilter(authenticationEntryPoint());
    }

    /**
     * Тестовый менеджер аутентификации
     *
     * @return
     */
    @Profile("test")
    @Bean(name = "testAuthenticationManaget")
    public AuthenticationManager testAuthenticationManager() {
        // Only under the test profile: every authenticate call ignores its input and returns a
        // TestingAuthenticationToken with principal "user" and credentials "pwd".
        return new AuthenticationManager() {
            @Override
            public Authentication authenticate(Authentication authentication) throws AuthenticationException {
                return new TestingAuthenticationToken("user", "pwd");
            }
        };
    }

    /**
     * Получатель авторства пользователя
     *
     * @return
     */
    @Bean
    public SpringSecurityIdentifiedAuditorAware springSecurityIdentifiedAuditorAware() {
        return new SpringSecurityIdentifiedAuditorAware();
    }

    /**
     * Сервис remember me
     *
     * @param properties
     * @param userDetailsService
     * @param tokenRepository
     * @return
     */
    @Bean
    @Lazy
    public WorkspaceRememberMeServiceImpl workspaceRememberMeService(SecurityConfugurationProperties properties,
                                                                 UserDetailsService userDetailsService,
                                                                 WorkspacePersistentTokenRepository tokenRepository) {
        // Uses the same remember-me key as the chain setup in configure; changing one without the
        // other breaks token checks.
        return new WorkspaceRememberMeServiceImpl(properties.getRememberme().getKey(), userDetailsService, tokenRepository);
    }

    /**
     * Сервис получения записи пользователя
     *
     * @return
     */
    @Bean
    public WorkspaceUserDetailsService workspaceUserDetailsService() {
        return new WorkspaceUserDetailsService();
    }

    /**
     * Хендлер выхода
     *
     * @return
     */
    @Bean
    public LogoutHandler securityContextLogoutHandler() {
        // Clears the security context on logout and can invalidate the session.
        return new SecurityContextLogoutHandler();
    }

    /**
     * Репозиторий токенов авторизации запоминания (remember me)
     *
     * @param dataSource
     * @return
     */
    @Bean
    public WorkspacePersistentTokenRepository workspaceTokenRepositoryImpl(DataSource dataSource) {
        // Remember-me tokens are kept in the database reached through the injected DataSource.
        WorkspaceJdbcTokenRepositoryImpl bean = new WorkspaceJdbcTokenRepositoryImpl();
        bean.setDataSource(dataSource);
        return bean;
    }

    /**
     * Кодировщик паролей
     *
     * @return
     * @throws NoSuchAlgorithmException
     */
    @Bean
    @Lazy
    public PasswordEncoder passwordEncoder() throws NoSuchAlgorithmException {
        // The strength is the log2 of BCrypt rounds, e.g. 10 gives 2^10 = 1024 rounds;
        // BCryptPasswordEncoder rejects values outside 4..31, and getInstance throws
        // NoSuchAlgorithmException when no SHA1PRNG provider is present.
        return new BCryptPasswordEncoder(properties.getPasswordEncoderStrength(),
                SecureRandom.getInstance("SHA1PRNG"));
    }

    /**
     * Публикатор событий аутентификации
     *
     * @param applicationEventPublisher
     * @return
     */
    @Bean
    public DefaultAuthenticationEventPublisher authenticationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        // Publishes authentication success and failure as Spring application events; this bean is
        // what the optional authenticationEventPublisher field receives.
        return new DefaultAuthenticationEventPublisher(applicationEventPublisher);
    }

    /**
     * Слушатель событий Hibernate
     *
     * @return
     */
    @Bean
    @Profile("!test.repository")
    public SecurityHibernateEventsListener workspaceSecurityHibernateEventsListener() {
        // Not created under the test.repository profile.
        return new SecurityHibernateEventsListener();
    }

    /**
     * Стратегия на задачу истеченной сессии
     *
     * @return
     */
    @Bean
    public WorkspaceInvalidSessionStrategy invalidSessionStrategy() {
        WorkspaceInvalidSessionStrategy strategy = new WorkspaceInvalidSessionStrategy();
        // The strategy takes its logout URL from the properties.
        strategy.setLogoutUrl(properties.getLogoutUrl());
        return strategy;
    }

    @Bean
    public WorkspaceWebAuthenticationDetailsSource workspaceWebAuthenticationDetailsSource() {
        return new WorkspaceWebAuthenticationDetailsSource();
    }

    @Bean
    public UserAccountFinder userAccountFinder(UserRepository userRepository, Extensions extensions) {
        return new DefaultUserAccountFinder(userRepository, extensions);
    }

    /**
     * Измененное имя бина
     *
     * @return
     * @throws Exception
     */
    @Override
    @Profile("!test")
    @Bean(name = "workspaceAuthenticationManager")
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    @Bean
    public WorkspaceRememberMeTokensCleanerTask workspaceRemebermeCleanerTask(WorkspaceRememberMeService rememberMeService) {
        return new WorkspaceRememberMeTokensCleanerTask(rememberMeService);
    }

    /**
     * Конфигурация csp
     *
     * @param cfg
     */
    private void configureContentSecurityPolicy(HttpSecurity cfg) throws Exception {
        // With CSP disabled in the properties no header writer is added.
        if (properties.getCsp().isDisabled()) {
            return;
        }
        // The policy combines the environment, the properties and every CspProvider contribution.
        ContentSecurityPolicyBuilder contentSecurityPolicyBuilder = new ContentSecurityPolicyBuilder(environment, properties, cspProviders);
        // The policy text is built once, while the chain is configured, and the same value is
        // written on every matching response.
        WorkspaceContentSecurityPolicyHeaderWriter cspHeaderWriter = new WorkspaceContentSecurityPolicyHeaderWriter(contentSecurityPolicyBuilder.buildPolicy());
        // The header is only written for responses whose content type is text/html.
        cspHeaderWriter.setIncludedContentTypes(Arrays.asList("text/html"));
        // The report-only flag comes straight from the CSP properties.
        cspHeaderWriter.setReportOnly(properties.getCsp().isReportOnly());
        // Adds the writer next to the default security headers, which frameOptions and
        // cacheControl above have partly turned off.
        cfg.headers().addHeaderWriter(cspHeaderWriter);
    }
}
