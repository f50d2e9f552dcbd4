package ru.ralvotec.rest.gwt.client;

import com.google.gwt.user.client.ui.RootPanel;

/**
 * Static helpers used around REST calls; mask dims the page body and hands the service back
 * unchanged so it can wrap a call inline.
 */
public class Calls {
    /**
     * Делает страницу полупрозрачной (opacity 0.1) и возвращает переданный REST сервис для вызова
     * @param service REST сервис
     * @return тот же REST сервис
     */
    public static <T> T mask(T service) {
        // Nothing in this class restores opacity; whoever masks must reset it after the call
        // completes.
        RootPanel.getBodyElement().getStyle().setOpacity(0.1);
        return service;
    }
}
