/*
 * Takes the session id from the licGuid of the AuthData JSON in the authParam parameter. A missing
 * or malformed parameter, or JSON without a licGuid, passes the request to the next finder. The
 * found value, or null, is logged at debug level first.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.modules.stimate.security.services.dto.AuthData;

public class RequestJsonParametersSessionFinder extends BaseSessionFinder {
    private static final Logger log = LoggerFactory.getLogger(RequestJsonParametersSessionFinder.class);

    protected RequestJsonParametersSessionFinder(SessionFinder nextFinder) {
        super(nextFinder);
    }

    @Override
    public String getSession(HttpServletRequest request) {
        final AuthData authData = AuthDataUtils.getAuthData(request);

        final String result = authData == null ? null : authData.getLicGuid();
        log.debug("Auth parameters: {}", result);
        return result == null ? executeNext(request) : result;
    }
}
