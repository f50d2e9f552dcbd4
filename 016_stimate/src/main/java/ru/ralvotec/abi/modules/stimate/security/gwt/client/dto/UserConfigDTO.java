package ru.ralvotec.abi.modules.stimate.security.gwt.client.dto;

/**
 * A workspace user found by a certificate and the Stimate configuration it belongs to (null when the
 * user has no Stimate account).
 */
public class UserConfigDTO {

	private int userId;
	private String configName;

	public UserConfigDTO() {
	}

	public UserConfigDTO(int userId, String configName) {
		this.userId = userId;
		this.configName = configName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}
}
