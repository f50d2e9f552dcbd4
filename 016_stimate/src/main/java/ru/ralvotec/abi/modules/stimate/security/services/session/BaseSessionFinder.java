/*
 * Base of a chain of session finders. Each subclass tries its own source and calls executeNext on
 * a miss, and a null nextFinder ends the chain with null.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseSessionFinder implements SessionFinder {
    protected final SessionFinder nextFinder;

    protected BaseSessionFinder(SessionFinder nextFinder) {
        this.nextFinder = nextFinder;
    }

    protected String executeNext(HttpServletRequest request) {
        if (nextFinder != null)
            return nextFinder.getSession(request);
        return null;
    }
}
