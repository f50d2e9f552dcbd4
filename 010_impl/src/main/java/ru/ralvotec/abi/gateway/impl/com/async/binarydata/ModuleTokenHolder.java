package ru.ralvotec.abi.gateway.impl.com.async.binarydata;

import java.util.Objects;

/**
 * Key of an intermediate answer kind: the module and the token the server sent.
 */
class ModuleTokenHolder {

	private final String module;
	private final String token;

	ModuleTokenHolder(String module, String token) {
		this.module = module;
		this.token = token;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModuleTokenHolder)) {
			return false;
		}
		ModuleTokenHolder other = (ModuleTokenHolder) obj;
		return Objects.equals(module, other.module) && Objects.equals(token, other.token);
	}

	@Override
	public int hashCode() {
		return Objects.hash(module, token);
	}
}
