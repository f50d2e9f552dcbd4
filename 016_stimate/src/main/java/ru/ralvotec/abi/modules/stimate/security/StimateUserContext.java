/*
 * An immutable value that holds a user's config name, workplace name and config id. All three are
 * fixed in the constructor without null checks.
 */
package ru.ralvotec.abi.modules.stimate.security;

public class StimateUserContext {
	private final String configName;
	private final String workplaceName;
	private final String configId;

	public StimateUserContext(String configName, String workplaceName, String configId) {
		this.configName = configName;
		this.workplaceName = workplaceName;
		this.configId = configId;
	}

	public String getConfigName() {
		return configName;
	}

	public String getWorkplaceName() {
		return workplaceName;
	}

	public String getConfigId() {
		return configId;
	}

	@Override
	public String toString() {
		// Prints all three fields, and a null field appears as the text null.
		return "StimateUserContext [configName=" + configName + ", workplaceName=" + workplaceName + ", configId="
				+ configId + "]";
	}

}
