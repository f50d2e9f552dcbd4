package ru.ralvotec.abi.modules.security.gwt.client.extensions;

import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;

/**
 * Base of a client security extension: keeps the display name and the authentication type; by default it
 * adds no fields to the account create view and does not support unlinking.
 */
public abstract class AbstractSecurityClientExtension implements SecurityClientExtension {

	private final String name;

	private final String type;

	protected AbstractSecurityClientExtension(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void extendAccountCreateView(FormBuilder<?> form) {
	}

	@Override
	public boolean supportsUnlink() {
		return false;
	}
}
