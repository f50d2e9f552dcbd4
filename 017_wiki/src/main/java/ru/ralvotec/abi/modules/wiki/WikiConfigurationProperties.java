/*
 * Holds the wiki settings that Spring Boot binds from properties under workspace.wiki. Unknown
 * keys under that prefix are ignored instead of failing startup.
 */
package ru.ralvotec.abi.modules.wiki;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = WikiConfigurationProperties.PREFIX, ignoreUnknownFields = true)
public class WikiConfigurationProperties {
    public static final String PREFIX = "workspace.wiki";

    /**
     * This is the full property key, so code can look the setting up by name. The client page view
     * reads the same key.
     */
    public static final String EXTERNAL_WIKI_BASE_URL = PREFIX + ".external-wiki-base-url";

    /**
     * Stays null when the setting is unset, and WikiContentSecurityProvider then contributes an
     * empty policy.
     */
    private String externalWikiBaseUrl;

    public String getExternalWikiBaseUrl() {
        return externalWikiBaseUrl;
    }

    public void setExternalWikiBaseUrl(String externalWikiBaseUrl) {
        this.externalWikiBaseUrl = externalWikiBaseUrl;
    }
}
