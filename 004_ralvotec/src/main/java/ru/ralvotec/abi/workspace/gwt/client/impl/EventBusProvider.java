/*
 * Errai IOC provider for the EventBus type; get builds a new SimpleEventBus on every call and
 * caches none itself.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.web.bindery.event.shared.EventBus;
import com.google.web.bindery.event.shared.SimpleEventBus;

import javax.inject.Provider;
import javax.inject.Singleton;

import org.jboss.errai.ioc.client.api.IOCProvider;

@IOCProvider
@Singleton
public class EventBusProvider implements Provider<EventBus> {

	@Override
	public EventBus get() {
		return new SimpleEventBus();
	}

}
