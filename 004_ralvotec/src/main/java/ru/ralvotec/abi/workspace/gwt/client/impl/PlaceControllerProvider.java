package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jboss.errai.ioc.client.api.IOCProvider;

/**
 * Errai uses this provider for PlaceController injection (the workspace's place navigation); the
 * controller fires its place events on the injected EventBus.
 */
@IOCProvider
@Singleton
public class PlaceControllerProvider implements Provider<PlaceController> {

	@Inject
	private EventBus eventBus;

	@Override
	public PlaceController get() {
		return new PlaceController(eventBus);
	}

}
