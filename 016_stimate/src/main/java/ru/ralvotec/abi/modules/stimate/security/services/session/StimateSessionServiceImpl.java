/*
 * Resolves the session id by asking finders in a fixed order: licGuid from the authParam JSON,
 * then the stimateSessionId parameter, then the stimateSessionId header, then the LicGUID header.
 * The first non-null value wins, and null means no finder matched.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class StimateSessionServiceImpl implements StimateSessionService {
    private final SessionFinder finderChain = new RequestJsonParametersSessionFinder(
            new RequestParameterSessionFinder(
                    new RequestHeaderSessionFinder(
                            new RequestLicGuidSessionFinder(null))));

    @Override
    public String getStimateSessionId(HttpServletRequest request) {
        return finderChain.getSession(request);
    }
}
