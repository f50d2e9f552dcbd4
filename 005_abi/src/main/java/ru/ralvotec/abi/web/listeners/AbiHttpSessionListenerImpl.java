/*
 * Logs HTTP session creation and, when a session ends, logs out the linked application session
 * through the SecurityGateway bean. The logout only happens when the session lacks the
 * fixation-protection marker, has an application session, and that session has entered a project.
 * Any missing piece ends the method quietly.
 */
package ru.ralvotec.abi.web.listeners;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.common.shared.util.SafeUtils;
import ru.ralvotec.common.util.StackTrace;

public class AbiHttpSessionListenerImpl implements HttpSessionListener {
    private static final Logger log = LoggerFactory.getLogger(AbiHttpSessionListenerImpl.class);

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // The stack trace string is built on each call and shows which code path opened the
        // session.
        log.debug("New HTTP Session [{}] created from execution path: {}", se.getSession().getId(), StackTrace.asString());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        log.debug("HTTP Session {} destroyed", session.getId());
        // A session carrying this attribute was dropped by Spring's session fixation protection,
        // so no logout is done for it.
        Object sessionInvalidate = session.getAttribute("stimate.security.InvalidatedBySessionFixationProtectionStrategy");
        if (sessionInvalidate != null) {
            log.debug("Session destroyed by Spring SessionFixationProtectionStrategy. Skip stimate logout", session.getId());
            return;
        }

        StimateSession stimateSession = StimateSessionManager.getWebStimateSession(session);
        if (stimateSession == null) {
            return;
        }
        // A missing project_entered value counts as false, so sessions that never entered a
        // project skip logout.
        boolean projectEntered = SafeUtils.safeGet(stimateSession.get("project_entered"), false);
        if (!projectEntered) return;
        log.debug("Close related {}", stimateSession);

        ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
        // Without a web application context, or when the gateway bean cannot be created, the
        // logout is skipped with no log entry.
        if (ctx == null) return;
        SecurityGateway securityService = null;
        try {
            securityService = ctx.getBean(SecurityGateway.class);
        } catch (BeanCreationException e) {
            return;
        }
        // The ended session's application session is made current first, so that logout() acts on
        // this one.
        StimateSessionManager.setStimateSession(stimateSession);
        securityService.logout();
    }

}
