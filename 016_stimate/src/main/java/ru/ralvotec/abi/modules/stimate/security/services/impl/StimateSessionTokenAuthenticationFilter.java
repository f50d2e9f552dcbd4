/*
 * Authenticates HTTP requests that carry a Stimate session token, on any path.
 * requiresAuthentication reads the token through StimateSessionService, skips requests whose
 * current Stimate session already has that id, asks SecurityGateway whether the token is live, and
 * stores the returned session info as a request attribute. attemptAuthentication then reads that
 * attribute and submits the session's user name to the AuthenticationManager.
 * successfulAuthentication runs inside the session with that id and either continues the chain or
 * hands off to the success handler.
 */
package ru.ralvotec.abi.modules.stimate.security.services.impl;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceAuthenticationSuccessHandler;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetails;
import ru.ralvotec.abi.modules.security.services.impl.WorkspaceWebAuthenticationDetailsSource;
import ru.ralvotec.abi.modules.stimate.security.services.dto.AuthData;
import ru.ralvotec.abi.modules.stimate.security.services.session.AuthDataUtils;
import ru.ralvotec.abi.modules.stimate.security.services.session.StimateSessionService;
import ru.ralvotec.common.util.Exceptions;
import ru.ralvotec.common.util.UncheckedThrowableWrapper;

/**
 * Обеспечивает аутентификацию по токену сессии Стимата
 *
 */
public class StimateSessionTokenAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger log = LoggerFactory.getLogger(StimateSessionTokenAuthenticationFilter.class);
    /**
     * Request attribute key that carries session info from requiresAuthentication to
     * attemptAuthentication, so the gateway is queried once per request.
     */
    private static final String ATTR_STIMATE_SESSION_INFO = "stimate.sessionInfo";

    private final SecurityGateway securityGateway;
    private final StimateSessionService sessionService;

    public StimateSessionTokenAuthenticationFilter(
            AuthenticationManager authenticationManager,
            SecurityGateway securityGateway,
            StimateSessionService sessionService) {
        // This pattern matches every path, so whether a request is processed depends only on
        // requiresAuthentication.
        super("/**");
        this.securityGateway = securityGateway;
        this.sessionService = sessionService;

        setAuthenticationManager(authenticationManager);
        setAuthenticationDetailsSource(new WorkspaceWebAuthenticationDetailsSource());
        setAuthenticationSuccessHandler(new WorkspaceAuthenticationSuccessHandler());
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        String sessionId = sessionService.getStimateSessionId(request);
        log.debug("Authenticate by using stime session token");
        //On requiresAuthentication method find  session it's reasonable not to do it twice
        StimateSessionInfo sessionInfo = (StimateSessionInfo) request.getAttribute(ATTR_STIMATE_SESSION_INFO);
        // Precondition: requiresAuthentication returned true for this same request; otherwise the
        // session info attribute is absent.
        request.setAttribute("type", "stimate");

        // The credential is an empty string, because the token was already validated by the
        // gateway and only the session's user name identifies the principal.
        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(
                sessionInfo.getUserName(), ""
        );

        WorkspaceWebAuthenticationDetails details = new WorkspaceWebAuthenticationDetailsSource().buildDetails(request);
        // The raw token goes into the details under stimateSessionId so that it accompanies the
        // authentication request.
        details.setParameter("stimateSessionId", sessionId);
        authRequest.setDetails(details);

        return StimateSessionManager.invokeInSession(() -> this.getAuthenticationManager().authenticate(authRequest));
    }

    @Override
    @SuppressWarnings("squid:S1067")
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = sessionService.getStimateSessionId(request);

        // если мы "видим" токен сессии в запросе, начинаем аутентификацию по нему
        if (Strings.isNullOrEmpty(sessionId)) {
            // A missing or empty token leaves the request to the rest of the chain untouched.
            return false;
        }
        log.debug("Found stimate session token in request. Check session is alive...");

        // Если аутентификация уже прошла, но на следующем запросе токен опять пришел в запрос, сравниваем его
        // со значением токена из сессии. если равны, то аутентификация и так прошла, проходим дальше в цепочке
        // фильтров.
        //TODO: Как быть, если текущий токен изменился?
        StimateSession session = StimateSessionManager.getStimateSession();
        // If the Stimate session bound to the current thread already has this id, authentication
        // is skipped; a different id goes on to a fresh check.
        if (session != null && session.getId().equals(sessionId)) {
            log.debug("Current HTTP-request already uses requested session. Cancel authentication by token");
            return false;
        }

        AuthData authData = AuthDataUtils.getAuthData(request);
        StimateSessionInfo sessionInfo;
        // When AuthData is present in the request, the lookup is sent to its stimWebSrv address;
        // otherwise the single-argument gateway call is used.
        if (authData != null) {
            String serverAddress = authData.getStimWebSrv();
            sessionInfo = StimateSessionManager.invokeInSession(() -> this.securityGateway.getStimateSessionInfo(sessionId, serverAddress));
        } else {
            sessionInfo = StimateSessionManager.invokeInSession(() -> this.securityGateway.getStimateSessionInfo(sessionId));
        }

        // A null result, or one without a user name, rejects the token with only a warning, and
        // the request proceeds unauthenticated by this filter.
        if (sessionInfo == null || sessionInfo.getUserName() == null) {
            log.warn("Attempt to authenticate by using not valid stimate session token");
            return false;
        }

        // сохраняем данные сессии для последующей аутентификации
        log.debug("Stimate session token is valid. Proceed with authentication by token");
        // Saved for attemptAuthentication, which the superclass calls next when true is returned.
        request.setAttribute(ATTR_STIMATE_SESSION_INFO, sessionInfo);
        return true;
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain, Authentication authResult) throws IOException, ServletException {
        String sessionId = sessionService.getStimateSessionId(request);
        try {
            // The callback cannot throw checked exceptions, so they are wrapped inside it and
            // unwrapped in the catch below.
            StimateSessionManager.invokeInSessionWithId(sessionId, () -> {
                try {
                    // For clients asking for raw XML or passing redirectEnabled=false, the context
                    // is set and the event published here, and the chain continues to the
                    // requested resource. The superclass path instead ends in the success handler
                    // and does not continue the chain.
                    if (isRawXmlRequested(request) || isRedirectDisabled(request)) {
                        SecurityContextHolder.getContext().setAuthentication(authResult);
                        if (this.eventPublisher != null) {
                            eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, this.getClass()));
                        }
                        chain.doFilter(request, response);
                    } else {
                        super.successfulAuthentication(request, response, chain, authResult);
                    }
                } catch (Exception e) {
                    throw Exceptions.wrapWithUnchecked(e);
                }
                return null;
            });
        } catch (UncheckedThrowableWrapper e) {
            // IOException and ServletException are rethrown unchanged; any other cause is wrapped
            // in a ServletException.
            Throwable t = Exceptions.unwrap(e);
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof ServletException) {
                throw (ServletException) t;
            }
            throw new ServletException(t);
        }
    }

    private boolean isRawXmlRequested(HttpServletRequest request) {
        // Each Accept header value is compared whole and case-insensitively, so one header listing
        // several types, such as application/rawxml, text/xml, does not match.
        Enumeration<String> accept = request.getHeaders("Accept");
        while (accept.hasMoreElements()) {
            if ("application/rawxml".equalsIgnoreCase(accept.nextElement())) {
                return true;
            }
        }
        return false;
    }

    private boolean isRedirectDisabled(HttpServletRequest request) {
        // Only the exact lowercase value false disables the redirect; FALSE, an absent parameter
        // or any other value keeps it.
        return "false".equals(request.getParameter("redirectEnabled"));
    }
}
