/*
 * Authentication token for calls from the Stimate server: the raw Authorization header value is
 * the credential, the principal is always the fixed string stimate-server, and no authorities are
 * granted.
 */
package ru.ralvotec.abi.modules.stimate.integration.web.security;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class StimateIntegrationAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private String authorization;

    public StimateIntegrationAuthenticationToken(String authorization) {
        super(createAuthorities(authorization));
        this.authorization = authorization;
    }

    private static Collection<? extends GrantedAuthority> createAuthorities(String authorization) {
        // Ignores its argument; every token gets an empty authority list, whatever the header
        // holds.
        return Collections.emptyList();
    }

    @Override
    public Object getCredentials() {
        return authorization;
    }

    @Override
    public Object getPrincipal() {
        return "stimate-server";
    }
}
