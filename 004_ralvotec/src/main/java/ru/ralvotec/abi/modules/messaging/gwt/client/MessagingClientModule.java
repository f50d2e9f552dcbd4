/*
 * A workspace module descriptor whose only behaviour of its own is to report the id "messaging".
 */
package ru.ralvotec.abi.modules.messaging.gwt.client;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

public class MessagingClientModule extends BaseModule {

	@Override
	public String getId() {
		return "messaging";
	}

}
