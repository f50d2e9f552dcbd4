/*
 * Spring configuration for the persistence layer: a Hikari connection pool built from
 * DataSourceProperties, a Hibernate JPA entity manager factory that scans ru.ralvotec.abi, a JPA
 * transaction manager and template, Liquibase migrations, bean validation and the repository
 * metadata provider. It is a full @Configuration class, so calls between @Bean methods, such as
 * entityManagerFactory() calling dataSource(), return the container's singleton rather than a new
 * object. Repositories are created by SskRepositoryFactoryBean under the two listed base packages.
 * The dev profile adds an embedded database server manager on the same pool.
 */
package ru.ralvotec.abi.data.config;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

import ru.ralvotec.abi.data.DataSourceProperties;
import ru.ralvotec.abi.data.DefaultRepositoriesMetadataProviderImpl;
import ru.ralvotec.abi.data.RepositoriesMetadataProvider;
import ru.ralvotec.abi.data.annotations.NoDefaultRepository;
import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.data.hibernate.events.HibernateEventListenersRegistrator;
import ru.ralvotec.abi.data.jackson.WorkspaceDataJacksonModule;
import ru.ralvotec.abi.liquibase.spring.impl.CompositeChangeLog;
import ru.ralvotec.data.jpa.deproxifier.JpaProxyReplacerAdvice;
import ru.ralvotec.data.jpa.repositories.SskJpaRepository;
import ru.ralvotec.data.jpa.repositories.SskRepositoryFactoryBean;
import ru.ralvotec.rest.spring.JacksonModuleProvider;
import ru.ralvotec.spring.db.EmbeddedDbServerManager;

/**
 * Transaction advice is ordered one step above lowest precedence, so it wraps advice left at
 * LOWEST_PRECEDENCE; proxies are class-based. Repositories get no default transactions, only
 * SskJpaRepository subtypes are scanned, and interfaces marked NoDefaultRepository are skipped.
 */
@Configuration
@EnableAspectJAutoProxy
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1, proxyTargetClass = true)
@EnableJpaRepositories(enableDefaultTransactions = false, basePackages = {"ru.ralvotec.abi.data.tests",
        "ru.ralvotec.abi.modules"}, repositoryFactoryBeanClass = SskRepositoryFactoryBean.class,
        includeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = SskJpaRepository.class),
        excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, value = NoDefaultRepository.class))
@EnableJpaAuditing
public class DataSpringConfig {
    private static final Logger log = LoggerFactory.getLogger(DataSpringConfig.class);

    // Both the bean name of the entity manager factory and the default persistence unit name,
    // which keeps the two in step.
    private static final String DEFAULT_EMF = "entityManagerFactory";

    public static final String PROPERTY_DATABASE_DRIVER = "db.driver";
    public static final String PROPERTY_DATABASE_URL = "db.url";
    public static final String PROPERTY_DATABASE_USERNAME = "db.user";
    public static final String PROPERTY_DATABASE_PASSWORD = "db.password";
    public static final String PROPERTY_LIQUIBASE_DROPFIRST = "liquibase.dropFirst";
    public static final String PROPERTY_LIQUIBASE_ENABLED = "liquibase.enabled";
    public static final String PROPERTY_LIQUIBASE_CONTEXTS = "liquibase.contexts";

    @Resource
    protected Environment env;

    @Resource(name = "jpaProperties")
    private Properties jpaProperties;

    // Field injection replaces this initial loader with the context's loader, which Liquibase then
    // uses to open change logs.
    @Autowired
    private ResourceLoader resourceLoader = new DefaultResourceLoader();

    @Autowired
    private DataSourceProperties dataSourceProperties;

    @Autowired
    private LiquibaseProperties liquibaseProperties;

    // After this method returns, properties under workspace.db.hikari are bound onto the config,
    // so they can override the connection settings copied here.
    @Bean
    @ConfigurationProperties("workspace.db.hikari")
    public HikariConfig hikariConfig() {
        HikariConfig cfg = new HikariConfig();

        cfg.setDriverClassName(dataSourceProperties.getDriver());
        cfg.setJdbcUrl(dataSourceProperties.getUrl());
        cfg.setUsername(dataSourceProperties.getUser());
        cfg.setPassword(dataSourceProperties.getPassword());

        return cfg;
    }

    @Bean(destroyMethod = "close")
    @Primary
    public DataSource dataSource() {
        // The password is not part of this log line.
        log.info("Workspace primary DataSource:\ndriver={}\nurl={}\nuser={}\n",
                dataSourceProperties.getDriver(), dataSourceProperties.getUrl(),
                dataSourceProperties.getUser());

        // hikariConfig() goes through the configuration proxy, so the pool is built from the bound
        // config bean; the pool is closed when the context shuts down.
        return new HikariDataSource(hikariConfig());
    }

    @Bean(name = DEFAULT_EMF)
    @Primary
    public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
        LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
        emf.setDataSource(dataSource());
        emf.setPackagesToScan("ru.ralvotec.abi");
        emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // This writes into the shared jpaProperties bean so Hibernate validates entities with the
        // Spring-managed validator instead of building its own.
        jpaProperties.put("javax.persistence.validation.factory", validatorFactoryBean());
        // Raw cast because Properties is a Map of Object keys and values.
        emf.setJpaPropertyMap((Map) jpaProperties);
        return emf;
    }

    @Bean(name = "transactionManager")
    @Primary
    public JpaTransactionManager transactionManager() {
        // Calling entityManagerFactory() through the proxy returns the same factory bean, so
        // getObject yields the container's native EntityManagerFactory.
        return new JpaTransactionManager(entityManagerFactory().getObject());
    }

    @Bean
    public JpaProxyReplacerAdvice jpaProxyReplacerAdvice() {
        return new JpaProxyReplacerAdvice();
    }

    @Bean
    public PropertiesFactoryBean jpaProperties() {
        PropertiesFactoryBean bean = new PropertiesFactoryBean();
        bean.setLocation(new ClassPathResource("jpa.properties"));
        return bean;
    }

    // Migrations run when this bean initializes; liquibase.enabled controls whether they run at
    // all, and dropFirst drops the schema before applying the change log.
    @Bean
    @Autowired
    public SpringLiquibase liquibase(CompositeChangeLog liquiBaseChangeLog) {
        // The subclass removes Liquibase's temporary files after the run.
        SpringBootAwareLiquibase liquibase = new SpringBootAwareLiquibase();
        liquibase.setDataSource(dataSource());
        liquibase.setChangeLog(liquiBaseChangeLog.getChangeLog());
        liquibase.setDropFirst(liquibaseProperties.isDropFirst());
        liquibase.setShouldRun(liquibaseProperties.isEnabled());
        liquibase.setContexts(liquibaseProperties.getContexts());
        liquibase.setResourceLoader(resourceLoader);

        return liquibase;
    }

    @Bean
    public LocalValidatorFactoryBean validatorFactoryBean() {
        return new LocalValidatorFactoryBean();
    }

    // The provider treats a null repository list as empty.
    @Bean
    @Autowired(required = false)
    public RepositoriesMetadataProvider repositoriesMetadataProvider(List<BaseJpaRepository<?>> repositories) {
        return new DefaultRepositoriesMetadataProviderImpl(repositories);
    }

    // Registered under the bean name Spring uses for its own persistence annotation processor, so
    // this one takes its place; the method is static so the post-processor can be created before
    // this configuration instance.
    @Bean(name = "org.springframework.context.annotation.internalPersistenceAnnotationProcessor")
    public static PersistenceAnnotationBeanPostProcessor persistenceAnnotationBeanPostProcessor() {
        PersistenceAnnotationBeanPostProcessor postProcessor = new PersistenceAnnotationBeanPostProcessor();
        // @PersistenceContext and @PersistenceUnit without a unit name resolve to the factory
        // named by DEFAULT_EMF.
        postProcessor.setDefaultPersistenceUnitName(DEFAULT_EMF);
        return postProcessor;
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        // Shares the primary transaction manager for programmatic transactions.
        return new TransactionTemplate(transactionManager());
    }

    // Receives the native EntityManagerFactory exposed by the factory bean declared above.
    @Bean
    public HibernateEventListenersRegistrator hibernateEventListenersRegistrator(EntityManagerFactory emf) {
        return new HibernateEventListenersRegistrator(emf);
    }

    @Bean
    @Profile("dev")
    public EmbeddedDbServerManager embeddedDbServer(DataSource dataSource) {
        // Active only under the dev profile, and it uses the primary pool.
        EmbeddedDbServerManager bean = new EmbeddedDbServerManager();
        bean.setDataSource(dataSource);
        bean.setAutoStartup(true);
        bean.setPhase(0);
        return bean;
    }

    @Bean
    public DataSourceProperties dataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    public LiquibaseProperties liquibaseProperties() {
        return new LiquibaseProperties();
    }

    @Bean
    public JacksonModuleProvider workspaceDataJacksonModuleProvider() {
        // Each call to the provider builds a new module instance.
        return () -> new WorkspaceDataJacksonModule();
    }

    public static @interface IgnoreGwtClientCode {
    }
}
