/*
 * Adds a source entry to the content security policy for the configured external wiki. It parses
 * the base URL and returns its host, appending the port only when one is given and it is neither
 * 80 nor 443.
 */
package ru.ralvotec.abi.modules.wiki.config;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.modules.security.config.ContentSecurityPolicyProvider;
import ru.ralvotec.abi.modules.wiki.WikiConfigurationProperties;

public class WikiContentSecurityProvider implements ContentSecurityPolicyProvider {

    private static final Logger log = LoggerFactory.getLogger(WikiContentSecurityProvider.class);

    private WikiConfigurationProperties properties;

    public WikiContentSecurityProvider(WikiConfigurationProperties properties) {
        this.properties = properties;
    }

    @Override
    public int getOrder() {
        // Fixed position of this provider relative to other CSP providers.
        return 100;
    }

    @Override
    public String getPolicy() {
        // When no external wiki is configured, this provider contributes nothing.
        if (properties.getExternalWikiBaseUrl() == null) {
            return "";
        }

        try {
            URL externalWikiUrl = new URL(properties.getExternalWikiBaseUrl());
            String host = externalWikiUrl.getHost();
            // For a host h, port 8443 gives h:8443, while port 80, port 443 or no port gives just
            // h. Both 80 and 443 are dropped whatever the scheme is.
            int port = externalWikiUrl.getPort();
            // port is -1 when the URL has no explicit port
            return host + ((port != -1) && (port != 80) && (port != 443) ? ":" + port : "");
        } catch (MalformedURLException e) {
            // A malformed base URL is logged and handled as if unset, so building the policy does
            // not fail.
            log.warn("Error while setting up CSP for external wiki [{}]", properties.getExternalWikiBaseUrl());
            return "";
        }
    }
}
