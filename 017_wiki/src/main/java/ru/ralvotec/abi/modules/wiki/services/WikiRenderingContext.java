/*
 * Carries the servlet request, response and WikiService of one rendering call to a WikiRenderer.
 * HtmlWikiRenderer uses only the service, to check whether linked pages exist.
 */
package ru.ralvotec.abi.modules.wiki.services;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WikiRenderingContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final WikiService wikiService;

    public WikiRenderingContext(HttpServletRequest request, HttpServletResponse response, WikiService wikiService) {
        this.request = request;
        this.response = response;
        this.wikiService = wikiService;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public WikiService getWikiService() {
        return wikiService;
    }
}
