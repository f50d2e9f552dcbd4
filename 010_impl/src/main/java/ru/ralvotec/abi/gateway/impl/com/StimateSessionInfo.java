/*
 * Immutable pair of user name and configuration name compared by value, so two instances built
 * from the same strings are equal, hash alike and serve as one map key.
 */
package ru.ralvotec.abi.gateway.impl.com;

import java.util.Objects;

/**
 * Key of a scheduler session: the user name and the configuration it logged into.
 */
class StimateSessionInfo {

	private final String username;
	private final String configName;

	StimateSessionInfo(String username, String configName) {
		this.username = username;
		this.configName = configName;
	}

	public String getUsername() {
		return username;
	}

	public String getConfigName() {
		return configName;
	}

	/**
	 * Either name may be null; Objects.equals treats two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StimateSessionInfo)) {
			return false;
		}
		StimateSessionInfo other = (StimateSessionInfo) obj;
		return Objects.equals(username, other.username) && Objects.equals(configName, other.configName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, configName);
	}
}
