/*
 * Holds the three values read from a PFR authentication answer: access token, refresh token and
 * expires. Gson fills the fields by name, and each setter returns this so calls can be chained.
 */
package ru.ralvotec.abi.modules.stimate.security.services.pfr.dto;

/**
 * Токен аутентификации ПФР
 */
public class PfrToken {

	private String accessToken;
	private String refreshToken;
	private Long expires;

	public String getAccessToken() {
		return accessToken;
	}

	public PfrToken setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public PfrToken setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		return this;
	}

	public Long getExpires() {
		return expires;
	}

	public PfrToken setExpires(Long expires) {
		this.expires = expires;
		return this;
	}

	@Override
	public String toString() {
		// Prints both token strings in full.
		return "PfrToken{" + "accessToken='" + accessToken + '\'' + ", refreshToken='" + refreshToken + '\'' + ", expires=" + expires + '}';
	}
}
