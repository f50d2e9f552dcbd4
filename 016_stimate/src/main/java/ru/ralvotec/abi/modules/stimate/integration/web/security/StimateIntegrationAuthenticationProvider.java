/*
 * Completes authentication for the integration token built by the request filter: any token
 * carrying a non-null credential is marked authenticated and returned as is, so the header lookup
 * done earlier in the filter is the real check.
 */
package ru.ralvotec.abi.modules.stimate.integration.web.security;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticator;

class StimateIntegrationAuthenticationProvider implements AuthenticationProvider {

    private WorkspaceAuthenticator authenticator;

    StimateIntegrationAuthenticationProvider(WorkspaceAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        StimateIntegrationAuthenticationToken token = (StimateIntegrationAuthenticationToken) authentication;
        // A request without an Authorization header arrives here with null credentials and is
        // rejected.
        if (token.getCredentials() == null) {
            throw new BadCredentialsException("Authentication token is null");
        }
        token.setAuthenticated(true);
        return token;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Limits this provider to the integration token type, so a provider manager only routes
        // that type to the cast above.
        return StimateIntegrationAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
