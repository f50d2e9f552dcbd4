/*
 * Takes the session id from the stimateSessionId request parameter, which has the same name as the
 * header the header finder reads. Only an absent parameter defers to the next finder.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

public class RequestParameterSessionFinder extends BaseSessionFinder {
    private static final String STIMATE_SESSION_PARAMETER = "stimateSessionId";

    protected RequestParameterSessionFinder(SessionFinder nextFinder) {
        super(nextFinder);
    }

    @Override
    public String getSession(HttpServletRequest request) {
        final String result = request.getParameter(STIMATE_SESSION_PARAMETER);
        return result == null ? executeNext(request) : result;
    }
}
