package ru.ralvotec.abi.workspace.gwt.client.navigation;

import ru.ralvotec.abi.common.gwt.client.AbiClientException;

/**
 * Thrown when a history token cannot be parsed or names no navigation item.
 */
public class NavigationException extends AbiClientException {
	private static final long serialVersionUID = 1L;

	public NavigationException(String message) {
		super(message);
	}

	public NavigationException(String message, Throwable cause) {
		super(message, cause);
	}
}
