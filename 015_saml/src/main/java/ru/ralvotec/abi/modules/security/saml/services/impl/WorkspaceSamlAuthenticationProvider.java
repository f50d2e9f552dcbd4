/*
 * Authenticates users who arrive through a SAML login by handing the Spring SAML token to the
 * shared workspace authenticator. It takes the originating HTTP request out of the SAML message
 * context and marks the request details as a saml login. The authenticator then runs with
 * superuser rights. Any exception inside that sequence is rethrown as an authentication service
 * error.
 */
package ru.ralvotec.abi.modules.security.saml.services.impl;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLAuthenticationToken;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticator;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.workspace.extensions.Extensions;

public class WorkspaceSamlAuthenticationProvider implements AuthenticationProvider {

    /**
     * Built once in the constructor from the injected repository, security service and extensions,
     * and reused for every login.
     */
    private WorkspaceAuthenticator authenticator;

    public WorkspaceSamlAuthenticationProvider(Extensions extensions, UserRepository userRepository, SecurityManagerService securityManagerService) {
        this.authenticator = new WorkspaceAuthenticator(userRepository, securityManagerService, extensions);
    }

    @Transactional
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        // This cast sits outside the try, so a token of another type escapes as ClassCastException
        // rather than an authentication error.
        SAMLAuthenticationToken authnToken = (SAMLAuthenticationToken) authentication;

        try {
            SAMLMessageContext context = authnToken.getCredentials();

            // Assumes the inbound transport is a servlet request adapter; if it is not, the cast
            // failure is wrapped by the catch below.
            HttpServletRequestAdapter httpServletRequestAdapter = (HttpServletRequestAdapter) context.getInboundMessageTransport();
            HttpServletRequest httpServletRequest = httpServletRequestAdapter.getWrappedRequest();

            WorkspaceWebAuthenticationDetails authnDetails = new WorkspaceWebAuthenticationDetails(httpServletRequest);
            authnDetails.setType("saml");

            return ServerSecurity.get().doAsSuperUser(() -> authenticator.authenticate(authentication, authnDetails));

        } catch (Exception e) {
            throw new AuthenticationServiceException("SAML authentication error", e);
        }
    }

    /**
     * Requires an exact class match, so subclasses of SAMLAuthenticationToken are not accepted.
     */
    public boolean supports(Class<?> authentication) {
        return SAMLAuthenticationToken.class.equals(authentication);
    }
}
