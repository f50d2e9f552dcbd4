/*
 * Hooks into Spring's JPA factory setup so that, once the EntityManagerFactory exists, Spring
 * beans get registered as Hibernate event listeners. The chain of configure overloads walks from
 * the Hibernate factory to its session factory, then its service registry, then the
 * EventListenerRegistry. At that point, for every Hibernate EventType, each application-context
 * bean implementing that type's base listener interface is appended to the matching group. A bean
 * implementing several interfaces, such as HibernateEventListener, is appended to every group it
 * matches.
 */
package ru.ralvotec.abi.modules.stimate.config.hibernate;

import java.util.Collection;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.apache.commons.lang3.Validate;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.jpa.HibernateEntityManagerFactory;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class LocalContainerEntityManagerFactoryBeanExt extends LocalContainerEntityManagerFactoryBean {

	private static final Logger logger = LoggerFactory.getLogger(LocalContainerEntityManagerFactoryBeanExt.class);
	private final ApplicationContext applicationContext;

	public LocalContainerEntityManagerFactoryBeanExt(ApplicationContext applicationContext) {
		// Validate.notNull throws NullPointerException with the given message when the context is
		// missing, otherwise returns it.
		this.applicationContext = Validate.notNull(applicationContext, "applicationContext is required!");
	}

	@Override
	protected void postProcessEntityManagerFactory(final EntityManagerFactory emf, final PersistenceUnitInfo pui) {
		// This cast requires Hibernate as the JPA provider; any other provider's factory fails
		// here with ClassCastException.
		configure((HibernateEntityManagerFactory) emf);
	}

	/**
	 * The protected overloads let a subclass step in at the factory, session-factory or
	 * service-registry level.
	 */
	protected void configure(final HibernateEntityManagerFactory emf) {
		configure(emf, emf.getSessionFactory());
	}

	protected void configure(final HibernateEntityManagerFactory emf, final SessionFactoryImplementor sessionFactory) {
		configure(sessionFactory.getServiceRegistry());
	}

	protected void configure(final ServiceRegistryImplementor registry) {
		configure(registry.getService(EventListenerRegistry.class));
	}

	private void configure(final EventListenerRegistry registry) {
		Collection<EventType> values = EventType.values();
		for (EventType eventType : values) {
			EventListenerGroup group = registry.getEventListenerGroup(eventType);
			// The collection is raw because each event type has a different listener interface;
			// getBeansOfType yields a name-to-bean map, of which only the beans are kept.
			Collection listeners = applicationContext.getBeansOfType(eventType.baseListenerInterface()).values();
			for (Object listener : listeners) {
				logger.debug("Register entity listener. Type: ["+ eventType.eventName() +"]. Listener: " + listener.getClass().getCanonicalName());
				// Appending places these beans after any listeners already in the group.
				group.appendListener(listener);
			}
		}
	}
}
