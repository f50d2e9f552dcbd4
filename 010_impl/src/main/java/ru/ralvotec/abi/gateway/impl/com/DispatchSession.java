/*
 * Session object identified by a string id. create() gives a new session a random UUID id, while
 * create(String) rebuilds a session around an id that is already known, as the client manager
 * does.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.util.UUID;

import ru.ralvotec.abi.common.session.BaseSessionObjectImpl;

/**
 * Идентификатор сессии прокси
 *
 *
 */
public class DispatchSession extends BaseSessionObjectImpl {

	private static final long serialVersionUID = 1L;

	public static DispatchSession create() {
		return create(UUID.randomUUID().toString());
	}

	public static DispatchSession create(String id) {
		DispatchSession result = new DispatchSession();
		result.setId(id);
		return result;
	}

	@Override
	public String toString() {
		return "DispatchSession [" + getId() + "]";
	}

}
