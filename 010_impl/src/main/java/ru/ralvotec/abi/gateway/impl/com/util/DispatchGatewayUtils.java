/*
 * Static holder whose logRequest passes every argument unchanged to GatewayLogger.logRequest, so
 * it produces the same debug output, truncation and password masking.
 */
package ru.ralvotec.abi.gateway.impl.com.util;

import org.slf4j.Logger;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;

public final class DispatchGatewayUtils {

    private DispatchGatewayUtils() {
    }

    public static void logRequest(String prefix, Logger log, StimateSession stimateSession, DispatchSession dispatchSession, DispatchGateway dispatchGateway, String methodName, Object... args) {
        GatewayLogger.logRequest(prefix, log, stimateSession, dispatchSession, dispatchGateway, methodName, args);
    }
}
