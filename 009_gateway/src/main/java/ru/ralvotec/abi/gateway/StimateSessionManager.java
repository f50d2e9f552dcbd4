/*
 * Tracks the current StimateSession in two places: a per-thread slot for the code now running, and
 * an HttpSession attribute that keeps one object across the requests of a web session.
 * ensureStimateSession joins the two at request start: it reads the web copy, or creates and
 * stores one, then installs it on the thread. release clears the thread slot; without it, a reused
 * thread still sees the old session. invokeInSession runs a supplier under a given or new session,
 * then puts the outer one back. Each method touches any non-null session it reads or stores.
 */
package ru.ralvotec.abi.gateway;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StimateSessionManager {
    private static final Logger log = LoggerFactory.getLogger(StimateSessionManager.class);
    /**
     * One static slot per thread, shared by the whole class; it holds null until a session is set.
     */
    private static final ThreadLocal<StimateSession> session = new ThreadLocal<>();
    /**
     * Appended to the class name, this gives the attribute key
     * ru.ralvotec.abi.gateway.StimateSessionManager_STIMATE_SESSION.
     */
    private static final String STIMATE_SESSION_SUFFIX = "_STIMATE_SESSION";

    private StimateSessionManager() {
    }

    public static StimateSession getStimateSession() {
        StimateSession stimateSession = session.get();
        if (stimateSession != null) {
            stimateSession.touch();
        }
        return stimateSession;
    }

    public static void setStimateSession(StimateSession stimateSession) {
        if (stimateSession != null) {
            stimateSession.touch();
        }
        session.set(stimateSession);
    }

    public static StimateSession createAndInstall() {
        StimateSession session = StimateSession.create();
        setStimateSession(session);
        return session;
    }

    public static void release() {
        session.remove();
    }

    public static StimateSession getWebStimateSession(HttpServletRequest req) {
        Preconditions.checkNotNull(req);
        // getSession(false) never creates a web session, so a request without one yields null.
        return getWebStimateSession(req.getSession(false));
    }

    public static StimateSession getWebStimateSession(HttpSession webSession) {
        if (webSession == null) {
            return null;
        }
        StimateSession stimateSession = (StimateSession) webSession.getAttribute(StimateSessionManager.class.getName()
                + STIMATE_SESSION_SUFFIX);
        if (stimateSession != null) {
            stimateSession.touch();
        }
        return stimateSession;
    }

    public static void setWebStimateSession(HttpServletRequest req, StimateSession stimateSession) {
        Preconditions.checkNotNull(req);
        if (stimateSession != null) {
            stimateSession.touch();
        }
        // getSession() creates the web session if it is missing. Under the servlet API, storing a
        // null session below acts as removing the attribute.
        HttpSession webSession = req.getSession();
        log.debug("Assign {} with HttpSession [{}]", stimateSession, webSession.getId());
        webSession.setAttribute(StimateSessionManager.class.getName() + STIMATE_SESSION_SUFFIX, stimateSession);
    }

    public static void removeWebStimateSession(HttpServletRequest req) {
        Preconditions.checkNotNull(req);
        removeWebStimateSession(req.getSession(false));
    }

    public static void removeWebStimateSession(HttpSession webSession) {
        if (webSession == null) {
            return;
        }
        // Read only for the log message, though the read also touches the session being removed.
        StimateSession stimateSession = getWebStimateSession(webSession);
        log.debug("Remove {} from HttpSession [{}]", stimateSession, webSession.getId());
        webSession.removeAttribute(StimateSessionManager.class.getName() + STIMATE_SESSION_SUFFIX);
    }

    public static void ensureStimateSession(HttpServletRequest req) {
        // Creates the web session if absent, so its id is always available for the new
        // StimateSession below.
        HttpSession webSession = req.getSession();
        log.trace("Поиск StimateSession в web-сессии: {}", webSession.getId());
        StimateSession stimateSession = StimateSessionManager.getWebStimateSession(req);
        if (stimateSession == null) {
            // The new session takes the web session's id, so both share one id.
            stimateSession = StimateSession.create(webSession.getId());
            StimateSessionManager.setWebStimateSession(req, stimateSession);
            log.debug("StimateSession не найдена в web-сессии: {}. Создан новый экземпляр {}", webSession.getId(),
                    stimateSession);
        }
        log.trace("Установка {} в поток обработчика", stimateSession);
        StimateSessionManager.setStimateSession(stimateSession);
    }

    public static <T> T invokeInSession(Supplier<? extends T> supplier) {
        return invokeInSession(null, supplier);
    }

    /**
     * A null id falls through to the installed session or a new one, the same as
     * invokeInSession(supplier).
     */
    public static <T> T invokeInSessionWithId(String sessionId, Supplier<? extends T> supplier) {
        StimateSession stimateSession = null;
        if (sessionId != null) {
            stimateSession = StimateSession.create(sessionId);
        }
        return invokeInSession(stimateSession, supplier);
    }

    public static <T> T invokeInSession(StimateSession stimateSession, Supplier<? extends T> supplier) {
        Preconditions.checkNotNull(supplier);
        StimateSession outerStimateSession = StimateSessionManager.getStimateSession();
        // the already installed session is reused when no other session is requested
        if (outerStimateSession != null
                && (stimateSession == null || outerStimateSession.getId().equals(stimateSession.getId()))) {
            // Leaves the thread slot untouched, so nothing is released afterwards. For example,
            // with outer id "A" and requested id "A", the outer object is used, not the requested
            // one.
            return supplier.get();
        }
        if (stimateSession == null) {
            stimateSession = StimateSession.create();
        }
        StimateSessionManager.setStimateSession(stimateSession);

        try {
            return supplier.get();
        } finally {
            // Clears the slot first and then restores the outer session. A call with no outer
            // session leaves the thread empty, and this also runs when the supplier throws.
            StimateSessionManager.release();
            if (outerStimateSession != null) {
                StimateSessionManager.setStimateSession(outerStimateSession);
            }
        }
    }
}
