/*
 * Holds the integration base path, bound from "stimate.integration.base-path". Unknown keys under
 * the prefix are ignored, and the path stays at "/integration/stimate" when the property is not
 * set.
 */
package ru.ralvotec.abi.modules.stimate.integration.web;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = StimateIntegrationProperties.PREFIX, ignoreUnknownFields = true)
public class StimateIntegrationProperties {
	public static final String PREFIX = "stimate.integration";
	public static final String BASE_PATH = PREFIX + ".base-path";
	public static final String BASE_PATH_DEFAULT = "/integration/stimate";

	private String basePath = BASE_PATH_DEFAULT;

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

}
