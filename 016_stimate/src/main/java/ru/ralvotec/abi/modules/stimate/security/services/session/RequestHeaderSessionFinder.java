/*
 * Takes the session id from the stimateSessionId header. Only an absent header passes the request
 * on to the next finder, so an empty header value is returned as is.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderSessionFinder extends BaseSessionFinder {
    private static final String STIMATE_SESSION_HEADER = "stimateSessionId";

    protected RequestHeaderSessionFinder(SessionFinder nextFinder) {
        super(nextFinder);
    }

    @Override
    public String getSession(HttpServletRequest request) {
        final String result = request.getHeader(STIMATE_SESSION_HEADER);
        return result == null ? executeNext(request) : result;
    }
}
