/*
 * Static shortcuts to beans of the Errai IOC client container: one bean by type, or instances of
 * every bean of a type.
 */
package ru.ralvotec.abi.common.gwt.client.ioc;

import com.google.common.collect.FluentIterable;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.annotation.Nonnull;

import org.jboss.errai.ioc.client.container.SyncBeanManager;

/**
 * Статические методы для простого доступа к бинам контейнера IOC ErraiBus
 * 
 *
 */
public final class IOC {
	private IOC() {
		super();
	}

	public static <T> T getBean(Class<T> beanType) {
		// No qualifier annotations are passed.
		return getBeanManager().lookupBean(beanType, new Annotation[0]).getInstance();
	}

	@Nonnull
	public static <T> List<T> getBeans(Class<T> beanType) {
		// Instantiates each matching bean into an immutable list, empty when nothing matches.
		return FluentIterable.from(getBeanManager().lookupBeans(beanType)).transform(b -> b.getInstance()).toList();
	}

	private static SyncBeanManager getBeanManager() {
		return org.jboss.errai.ioc.client.container.IOC.getBeanManager();
	}

}
