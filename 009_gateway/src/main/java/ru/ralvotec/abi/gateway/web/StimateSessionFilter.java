/*
 * Wraps each request that the base filter does not exclude with a Stimate session:
 * StimateSessionManager sets it up before the rest of the chain runs and releases it afterwards.
 */
package ru.ralvotec.abi.gateway.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.common.web.BaseFilter;

/**
 * Контроль привязки сессии Стимата
 */
public class StimateSessionFilter extends BaseFilter {
    private final static Logger log = LoggerFactory.getLogger(StimateSessionFilter.class);

    @Override
    protected void initFilterBean() throws ServletException {
        // Static login-page assets are handed to the base class as one semicolon-separated
        // exclusion string.
        setExcludeUrls("/css/app.css;/favicon.ico;/login/login.nocache.js;/login/reset.css");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain filterChain) throws IOException, ServletException {

        StimateSessionManager.ensureStimateSession(req);
        // The release call sits in finally, so it runs even when a later filter or the handler
        // throws.
        try {
            filterChain.doFilter(req, resp);
        } finally {
            log.trace("Удаление {} из потока", StimateSessionManager.getStimateSession());
            StimateSessionManager.release();
        }
    }
}
