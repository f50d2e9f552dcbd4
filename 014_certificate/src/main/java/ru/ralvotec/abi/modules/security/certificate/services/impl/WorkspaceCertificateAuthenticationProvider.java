/*
 * Completes certificate login on the provider side. It accepts only CertificateAuthenticationToken
 * and passes the token, with its WorkspaceWebAuthenticationDetails, to a WorkspaceAuthenticator
 * built once in the constructor. That call runs through doAsSuperUser, and any exception raised
 * inside it surfaces as an AuthenticationServiceException.
 */
package ru.ralvotec.abi.modules.security.certificate.services.impl;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.certificate.CertificateAuthenticationToken;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.services.SecurityManagerService;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticator;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.workspace.extensions.Extensions;

/**
 * сервис авторизации пользователя по хэшу сертификата из токена
 */
public class WorkspaceCertificateAuthenticationProvider implements AuthenticationProvider {
    /**
     * Built in the constructor from the injected repository, service and extensions, then reused
     * for every request.
     */
    private WorkspaceAuthenticator authenticator;

    public WorkspaceCertificateAuthenticationProvider(Extensions extensions, UserRepository userRepository,
                                                      SecurityManagerService securityManagerService) {
        authenticator = new WorkspaceAuthenticator(userRepository, securityManagerService, extensions);
    }

    /**
     * When invoked through a Spring proxy, the whole authenticator call runs in one transaction.
     */
    @Transactional
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // This cast sits outside the try, so it relies on being called only for tokens that pass
        // supports.
        CertificateAuthenticationToken authnToken = (CertificateAuthenticationToken) authentication;

        try {
            // Must be the WorkspaceWebAuthenticationDetails that the processing filter attached,
            // including its username parameter.
            WorkspaceWebAuthenticationDetails authnDetails = (WorkspaceWebAuthenticationDetails) authnToken.getDetails();
            return ServerSecurity.get().doAsSuperUser(() -> authenticator.authenticate(authentication, authnDetails));
        } catch (Exception e) {
            throw new AuthenticationServiceException("Certificate authentication error", e);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Uses exact class equality, so subclasses of CertificateAuthenticationToken are not
        // accepted.
        return CertificateAuthenticationToken.class.equals(authentication);
    }

}
