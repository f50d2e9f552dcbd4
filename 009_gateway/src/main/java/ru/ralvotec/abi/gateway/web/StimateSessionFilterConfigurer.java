/*
 * Callback that lets other code adjust a StimateSessionFilter instance.
 */
package ru.ralvotec.abi.gateway.web;

public interface StimateSessionFilterConfigurer {
    void configure(StimateSessionFilter filter);
}
