/*
 * Assembles the Content-Security-Policy value in a fixed order, joined by single spaces: a
 * configured or built-in base policy, optional extra configured text, each provider's fragment,
 * and a localhost source under the dev profile.
 */
package ru.ralvotec.abi.modules.security.config;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;

import ru.ralvotec.abi.modules.security.SecurityConfugurationProperties;

class ContentSecurityPolicyBuilder {

    private static final String DEFAULT_POLICY = "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: ws: wss:";

    private Environment environment;
    private SecurityConfugurationProperties properties;
    private List<ContentSecurityPolicyProvider> cspProviders;

    ContentSecurityPolicyBuilder(Environment environment, SecurityConfugurationProperties properties,
            List<ContentSecurityPolicyProvider> cspProviders) {
        this.environment = environment;
        this.properties = properties;
        this.cspProviders = cspProviders;
    }

    String buildPolicy() {
        StringBuilder policy = new StringBuilder();
        // properties.getCsp() must not be null, since its getters are called without a check.
        SecurityConfugurationProperties.ContentSecurityPolicy cspProperties = properties.getCsp();
        // A configured default replaces the built-in policy entirely rather than extending it.
        if (cspProperties.getDefaultCsp() != null) {
            policy.append(cspProperties.getDefaultCsp());
        } else {
            policy.append(DEFAULT_POLICY);
        }
        if (cspProperties.getAdditionalPolicies() != null) {
            policy.append(" " + cspProperties.getAdditionalPolicies());
        }

        // Fragments are joined in the list's order, and the list is not re-sorted here.
        String providedPolicies = cspProviders.stream().map(ContentSecurityPolicyProvider::getPolicy)
                .collect(Collectors.joining(" "));
        // The separating space is added even with no providers, so the result then carries a
        // trailing space.
        policy.append(" " + providedPolicies);

        // Only when the "dev" profile is active does the policy also allow any port on localhost.
        if (environment.acceptsProfiles("dev")) {
            policy.append(" localhost:*");
        }

        return policy.toString();
    }

}
