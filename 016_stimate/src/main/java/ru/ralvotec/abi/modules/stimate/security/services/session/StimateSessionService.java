/*
 * Resolves the stimate session id for an incoming HTTP request.
 */
package ru.ralvotec.abi.modules.stimate.security.services.session;

import javax.servlet.http.HttpServletRequest;

public interface StimateSessionService {
    String getStimateSessionId(HttpServletRequest request);
}
