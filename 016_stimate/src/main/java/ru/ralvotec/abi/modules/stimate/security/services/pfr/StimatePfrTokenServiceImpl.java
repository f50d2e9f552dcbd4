/*
 * Talks to the PFR authentication service about tokens. It parses the service's JSON answer into a
 * PfrToken, checks a token's expires value, and posts a refresh token to the configured refresh
 * URL, returning the raw answer body. The RestTemplate and Gson built once in the constructor are
 * shared by every call, and each public method checks its argument before doing any work.
 */
package ru.ralvotec.abi.modules.stimate.security.services.pfr;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

import ru.ralvotec.abi.modules.stimate.security.StimateSecurityConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.security.services.pfr.dto.PfrToken;

@Service
public class StimatePfrTokenServiceImpl implements StimatePfrTokenService {
	private static final Logger LOG = LoggerFactory.getLogger(StimatePfrTokenServiceImpl.class);

	private static final String REFRESH_TOKEN_PARAMETER_PREFIX = "refreshToken=";

	private final StimateSecurityConfigurationProperties properties;
	private final RestTemplate restTemplate;
	private final Gson gson;

	@Autowired
	public StimatePfrTokenServiceImpl(StimateSecurityConfigurationProperties properties) {
		this.properties = properties;
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// Apache HttpClient backs the RestTemplate. It is built once here and reused by every
		// refreshToken call.
		ClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build());
		this.restTemplate = new RestTemplate(requestFactory);
		this.gson = new GsonBuilder().create();
	}

	@Override
	public PfrToken getTokenFromStr(String tokenStr) {
		Objects.requireNonNull(tokenStr, "Token string should not be null!");
		LOG.debug("Try to get PfrToken.class from JSON");
		// Gson fills fields by name. JSON members absent from the string leave the matching
		// PfrToken fields null, so a token without expires later makes isTokeExpire throw
		// NullPointerException.
		return gson.fromJson(tokenStr, PfrToken.class);
	}

	@Override
	public boolean isTokeExpire(PfrToken token) {
		Objects.requireNonNull(token, "Token should not be null!");
		Objects.requireNonNull(token.getExpires(), "Token expires attribute should not be null!");
		// Only a value below 1 counts as expired. For example, expires 0 or -5 gives true, and 1
		// gives false.
		return token.getExpires() < 1L;
	}

	@Override
	public String refreshToken(String refreshToken) {
		if (Strings.isNullOrEmpty(refreshToken)) {
			throw new IllegalArgumentException("Refresh token should not be null or empty!");
		}
		LOG.debug("Send refresh token");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// The body is a single URL-encoded form field. For example, refresh token "a b+c" is sent
		// as refreshToken=a+b%2Bc.
		RequestEntity<String> request = new RequestEntity<>(REFRESH_TOKEN_PARAMETER_PREFIX + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8),
				headers, HttpMethod.POST, properties.getRefreshPfrTokenUrl());
		ResponseEntity<String> response = restTemplate.exchange(request, String.class);
		// A missing body becomes an empty string, so neither the exception below nor the caller
		// receives null.
		String freshToken = response.getBody() == null ? "" : response.getBody();
		// A non-2xx status that reaches this check is rethrown with its status code, reason phrase
		// and the body bytes.
		if (!response.getStatusCode().is2xxSuccessful()) {
			throw new RestClientResponseException("Fail to get new PFR auth token!", response.getStatusCodeValue(),
					response.getStatusCode().getReasonPhrase(), headers, freshToken.getBytes(), StandardCharsets.UTF_8);
		}
		LOG.debug("Fresh token received");
		return freshToken;
	}
}
