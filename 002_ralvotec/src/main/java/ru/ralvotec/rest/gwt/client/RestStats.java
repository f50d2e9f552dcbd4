/*
 * Process-wide counter of in-flight REST requests, raised and lowered by RestDispatcher around
 * each send; the single instance is created lazily on the first get().
 */
package ru.ralvotec.rest.gwt.client;

public class RestStats {

    private static RestStats instance;

    private int activeRequests;

    public static RestStats get() {
        if (instance == null) {
            instance = new RestStats();
        }
        return instance;
    }

    public int getActiveRequests() {
        return activeRequests;
    }

    void incrementActiveRequests() {
        activeRequests++;
    }

    void decrementActiveRequests() {
        if (activeRequests > 0) {
            activeRequests--;
        }
    }

}
