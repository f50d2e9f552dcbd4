/*
 * Takes the session id from the LicGUID header and hands the request on only when that header is
 * absent. In the service's chain it comes last, with a null next finder.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

public class RequestLicGuidSessionFinder extends BaseSessionFinder {
    protected RequestLicGuidSessionFinder(SessionFinder nextFinder) {
        super(nextFinder);
    }

    @Override
    public String getSession(HttpServletRequest request) {
        final String result = request.getHeader("LicGUID");
        return result == null ? executeNext(request) : result;
    }
}
