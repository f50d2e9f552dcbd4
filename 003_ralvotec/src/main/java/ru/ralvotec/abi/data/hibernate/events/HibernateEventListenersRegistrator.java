/*
 * Hands the Hibernate event listener registry to the listener bootstrap base class, taking it from
 * the EntityManagerFactory given at construction. The factory is unwrapped to a Hibernate
 * SessionFactory, and the registry is fetched as a service from that factory's service registry.
 */
package ru.ralvotec.abi.data.hibernate.events;

import com.carmanconsulting.hibiscus.event.spring.AbstractEventListenerBootstrap;

import javax.persistence.EntityManagerFactory;

import org.hibernate.SessionFactory;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.context.ApplicationContextAware;

public class HibernateEventListenersRegistrator extends AbstractEventListenerBootstrap implements ApplicationContextAware {

	private final EntityManagerFactory emf;

	public HibernateEventListenersRegistrator (EntityManagerFactory emf) {
		this.emf = emf;
    }

	@Override
	protected EventListenerRegistry getEventListenerRegistry () {
		final SessionFactory sessionFactory = emf.unwrap(SessionFactory.class);
		// Only SessionFactoryImpl exposes getServiceRegistry, so any other implementation ends in
		// IllegalStateException instead of a registry.
		if (sessionFactory instanceof SessionFactoryImpl) {
			final SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) sessionFactory;
            return sessionFactoryImpl.getServiceRegistry().getService(EventListenerRegistry.class);
        } else {
			throw new IllegalStateException(
			        "Could't bootstrap ehibernate event listeners registrator. EntityManagerFactory is not instance of SessionFactoryImpl");
        }
	}

}
