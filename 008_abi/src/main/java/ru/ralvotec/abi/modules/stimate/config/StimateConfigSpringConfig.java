/*
 * Spring configuration for the configurator's own persistence stack. It builds a data source from
 * the two security services, a Hibernate entity manager factory named stimateConfigEmf, a JPA
 * transaction manager stimateConfigTm, a JdbcTemplate and a shared EntityManager. Spring Data
 * repositories in the package are bound to that factory and transaction manager, except those
 * assignable to StimateChangesLogRepository or VCSSettingsDao. JPA settings come from an optional
 * classpath file, and the factory is created only after the logServiceImpl bean. The whole
 * configuration is lazy.
 */
package ru.ralvotec.abi.modules.stimate.config;

import java.util.Properties;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import ru.ralvotec.abi.data.annotations.NoDefaultRepository;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.config.config.IfStimateConfigDbAvailable;
import ru.ralvotec.abi.modules.stimate.config.dao.StimateChangesLogRepository;
import ru.ralvotec.abi.modules.stimate.config.dao.StimateChangesLogRepositoryCustom;
import ru.ralvotec.abi.modules.stimate.config.dao.StimateChangesLogRepositoryImpl;
import ru.ralvotec.abi.modules.stimate.config.dao.VCSSettingsDao;
import ru.ralvotec.abi.modules.stimate.config.datasource.StimateConfigDataSource;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityCreatedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityRemovedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.EntityUpdatedEvent;
import ru.ralvotec.abi.modules.stimate.config.hibernate.LocalContainerEntityManagerFactoryBeanExt;
import ru.ralvotec.abi.modules.stimate.config.service.LogService;
import ru.ralvotec.abi.modules.stimate.security.services.StimateSecurityService;
import ru.ralvotec.data.jpa.repositories.SskJpaRepository;
import ru.ralvotec.data.jpa.repositories.SskRepositoryFactoryBean;

/**
 * Конфигурация спринга для модуля конфигуратора
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
	entityManagerFactoryRef = "stimateConfigEmf",
	transactionManagerRef = "stimateConfigTm",
	basePackages = { "ru.ralvotec.abi.modules.stimate.config" },
	repositoryFactoryBeanClass = SskRepositoryFactoryBean.class,
	includeFilters = {@ComponentScan.Filter(type= FilterType.ASSIGNABLE_TYPE, value = SskJpaRepository.class),
			@ComponentScan.Filter(type= FilterType.ANNOTATION, value = NoDefaultRepository.class)},
			excludeFilters = {@ComponentScan.Filter(type=FilterType.ASSIGNABLE_TYPE, value=StimateChangesLogRepository.class),
					@ComponentScan.Filter(type=FilterType.ASSIGNABLE_TYPE, value=VCSSettingsDao.class)})
@IfStimateConfigDbAvailable
@Lazy
public class StimateConfigSpringConfig {

	/**
     * PROPERTY_DATABASE_DRIVER - это свойство, которое определяет драйвер для подключения к базе данных. <br>
     * PROPERTY_DATABASE_URL - это свойство определяет URL для подключения к базе данных. <br>
     * PROPERTY_DATABASE_USERNAME - это свойство определяет имя пользователя для подключения к базе данных. <br>
     * PROPERTY_DATABASE_PASSWORD - это свойство определяет пароль для подключения к базе данных. <br>
    */
    public static final String PROPERTY_DATABASE_DRIVER = "stimate.config.db.driver";
    // These keys sit beside the driver key under the stimate.config.db prefix.
    public static final String PROPERTY_DATABASE_URL = "stimate.config.db.url";
    public static final String PROPERTY_DATABASE_USERNAME = "stimate.config.db.user";
    public static final String PROPERTY_DATABASE_PASSWORD = "stimate.config.db.password";

	@Resource
	private Environment env;

	// Spring injects the Properties object produced by the stimateConfigJpaProperties factory bean
	// below, not the factory bean itself.
	@Resource(name="stimateConfigJpaProperties")
	private Properties jpaProperties;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Создаёт источник данных.
	 *
	 * @return DataSource источник данных.
	 */
	@Bean(name="stimateConfigDs")
	public StimateConfigDataSource dataSource() {
		// Both security services are fetched from the context when this bean is first created, not
		// injected as fields.
		ServerSecurityService securityService = applicationContext.getBean(ServerSecurityService.class);
		StimateSecurityService stimateSecurityService = applicationContext.getBean(StimateSecurityService.class);
		return new StimateConfigDataSource(securityService, stimateSecurityService);
	}

	@Bean(name="stimateConfigJdbcTemplate")
	public JdbcTemplate stimateDataNamedParameterJdbcTemplate(@Qualifier("stimateConfigDs")DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean(name="stimateConfigEm")
	public EntityManager entityManager() {
		// The call goes through the @Configuration proxy, so the singleton stimateConfigEmf is
		// reused rather than rebuilt; this bean keeps the single EntityManager it opens for its
		// whole lifetime.
		return entityManagerFactory().createEntityManager();
	}

	// Forces the logServiceImpl bean to exist before the factory is built; under the test profile
	// that bean is the no-op defined below, and in other profiles a bean with that name has to be
	// defined elsewhere.
	@DependsOn(value = "logServiceImpl")
	@Bean(name="stimateConfigEmf")
	public EntityManagerFactory entityManagerFactory() {
		LocalContainerEntityManagerFactoryBeanExt lef = new LocalContainerEntityManagerFactoryBeanExt(applicationContext);
		// dataSource() is also proxied, so the factory uses the same stimateConfigDs singleton
		// that the JdbcTemplate receives.
		lef.setDataSource(dataSource());
		HibernateJpaVendorAdapter jpaVendorAdapter = new HibernateJpaVendorAdapter();
		lef.setJpaVendorAdapter(jpaVendorAdapter);
		lef.setPackagesToScan(new String[]{"ru.ralvotec.abi.modules.stimate.config"});
		lef.setPersistenceUnitName("stimateConfigPersistenceUnit");
		lef.setJpaProperties(jpaProperties);
		// The factory bean is created by hand rather than registered, so afterPropertiesSet has to
		// be called here; only after it has built the factory does getObject return it.
		lef.afterPropertiesSet();
		return lef.getObject();

	}

	//нужно для выключения слушателей аудита в тестах
	@Bean(name="logServiceImpl")
	@Profile("test")
	public LogService logService() {
		// Each of the three handlers ignores its event, so no created, updated or removed entity
		// is recorded.
		return new LogService() {
			@Override
			public void logUpdateAction(EntityUpdatedEvent entityUpdatedEvent) {}

			@Override
			public void logInsertAction(EntityCreatedEvent event) {}

			@Override
			public void logDeleteAction(EntityRemovedEvent event) {}
		};
	}

	@Bean(name="stimateConfigTm")
	public PlatformTransactionManager transactionManager() {
		// Uses the same proxied factory singleton, so repositories and transactions share one
		// persistence unit.
		return new JpaTransactionManager(entityManagerFactory());
	}

	@Bean(name="stimateConfigJpaProperties")
	public PropertiesFactoryBean jpaProperties() {
		PropertiesFactoryBean bean = new PropertiesFactoryBean();
		bean.setLocation(new ClassPathResource("stimate.config.jpa.properties"));
		// If stimate.config.jpa.properties is missing from the classpath, the bean yields empty
		// Properties instead of failing startup, and Hibernate falls back to its own defaults.
		bean.setIgnoreResourceNotFound(true);
		return bean;
	}

	/**
	 * нужно для тестов, чтобы не было Bean Definition Errors и исключений
	 */
	@Bean
	@Profile("!test.repository")
	public StimateChangesLogRepositoryCustom stimateChangesLogRepositoryCustom() {
		// Defined whenever the test.repository profile is not active; with that profile on, this
		// configuration provides no bean of this type.
		return new StimateChangesLogRepositoryImpl();
	}

}
