/*
 * Authenticates requests under the configured integration base path by their Authorization header,
 * which holds a Stimate server session id. The header is resolved through the security gateway
 * inside a Stimate session, and an unknown id fails with bad credentials. Otherwise a token with
 * request details goes to the authentication manager, whose provider accepts any non-null
 * credential. On success the result is stored in the security context and the request continues
 * down the filter chain.
 */
package ru.ralvotec.abi.modules.stimate.integration.web.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetailsSource;
import ru.ralvotec.abi.modules.stimate.integration.web.StimateIntegrationProperties;

class StimateIntegrationTokenAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger log = LoggerFactory.getLogger(StimateIntegrationTokenAuthenticationFilter.class);

    private final SecurityGateway securityGateway;

    private StimateIntegrationProperties properties;

    StimateIntegrationTokenAuthenticationFilter(StimateIntegrationProperties properties, AuthenticationManager authenticationManager, SecurityGateway securityGateway) {
        super(createRequestMatcher(properties));
        this.properties = properties;
        this.securityGateway = securityGateway;
        setAuthenticationManager(authenticationManager);
        setAuthenticationDetailsSource(new WorkspaceWebAuthenticationDetailsSource());
    }

    private static AntPathRequestMatcher createRequestMatcher(StimateIntegrationProperties properties) {
        // Matches the base path and everything below it, e.g. a base path of /integration covers
        // /integration/items/1.
        return new AntPathRequestMatcher(properties.getBasePath() + "/**");
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        String authorization = request.getHeader("Authorization");
        log.debug("Authenticate by using authorization token");
        // токен - идентификатор сессии сервера сметы, как при входе по токену сессии
        if (authorization != null) {
            StimateSessionInfo sessionInfo;
            try {
                // Any runtime failure from the gateway lookup becomes bad credentials, so the base
                // filter's failure handling answers the request instead of the exception escaping
                // the filter.
                sessionInfo = StimateSessionManager.invokeInSession(() -> securityGateway.getStimateSessionInfo(authorization));
            } catch (RuntimeException e) {
                throw new BadCredentialsException("Unknown authorization token", e);
            }
            // A session without a user name counts as unknown, the same as no session at all.
            if (sessionInfo == null || sessionInfo.getUserName() == null) {
                throw new BadCredentialsException("Unknown authorization token");
            }
        }
        // Also reached with a null header; the provider then rejects the null credential, so every
        // request on these paths needs the header.
        StimateIntegrationAuthenticationToken authRequest = new StimateIntegrationAuthenticationToken(authorization);
        // Attaches WorkspaceWebAuthenticationDetails built from this request to the token before
        // it is authenticated.
        WorkspaceWebAuthenticationDetails details = new WorkspaceWebAuthenticationDetailsSource().buildDetails(request);
        authRequest.setDetails(details);
        return getAuthenticationManager().authenticate(authRequest);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
        // Replaces the base behaviour of calling a success handler: the authentication is stored
        // directly, an event is published when a publisher is set, and the request goes on to its
        // endpoint within the same call.
        SecurityContextHolder.getContext().setAuthentication(authResult);
        if (this.eventPublisher != null) {
            eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, this.getClass()));
        }
        chain.doFilter(request, response);
    }
}
