/*
 * Writes debug-level logs of gateway traffic: the request method with its arguments, outgoing HTTP
 * requests, and parsed binary responses. Each method does no work unless the logger has debug
 * enabled. Long texts are cut to 10000 characters. Password values are masked only for login-style
 * calls: arguments starting with "project", "enter", or a URI containing "project~enter". Masking
 * runs on the already truncated text.
 */
package ru.ralvotec.abi.gateway.impl.com.util;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URIException;
import org.slf4j.Logger;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.impl.com.DispatchGateway;
import ru.ralvotec.abi.gateway.impl.com.DispatchSession;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlParserException;

/**
 * Class for logging STIMATE Gateway requests and responses.
 */
public final class GatewayLogger {

    /**
     * In each pattern, group 1 captures the key and the value after it is matched possessively, so
     * the replacement keeps the key and swaps the value. For example, "password=abc&x=1" becomes
     * "password=******&x=1", and the header pattern takes the value up to the end of the line.
     */
    private static final Pattern PATTERN_PWD_IN_PARAMS = Pattern.compile("(?i)(password:\")([^\"]*+)");
    private static final Pattern PATTERN_PWD_IN_HTTP_PARAMS = Pattern.compile("(?i)(password=)([^&]*+)");
    private static final Pattern PATTERN_PWD_IN_HTTP_HEADERS = Pattern.compile("(?i)(password:\\s*)(.*+)");
    private static final String PWD_REPLACEMENT = "******";

    /**
     * Logs STIMATE Gateway request.
     *
     * @param prefix prefix to use before debug parameters.
     * @param log {@link Logger}.
     * @param stimateSession {@link StimateSession}.
     * @param dispatchSession {@link DispatchSession}.
     * @param dispatchGateway {@link DispatchGateway}.
     * @param methodName name of request method. E.g. getTableMetadata.
     * @param args request args.
     */
    public static void logRequest(String prefix, Logger log, StimateSession stimateSession, DispatchSession dispatchSession, DispatchGateway dispatchGateway, String methodName, Object... args) {
        if (log.isDebugEnabled()) {
            // A null varargs array is logged as "empty". Otherwise the list's toString is logged,
            // cut to its first 10000 characters.
            String argsStr = args != null ? Arrays.asList(args).toString() : "empty";
            if (argsStr.length() > 10000) {
                argsStr = argsStr.substring(0, 10000);
            }
            if (!Strings.isNullOrEmpty(argsStr)) {
                // Masking is applied only when the first two arguments are exactly "project" and
                // "enter"; other calls are logged as they are.
                if (args != null
                        && args.length > 1
                        && "project".equals(args[0])
                        && "enter".equals(args[1])) {
                    argsStr = removeCredentials(PATTERN_PWD_IN_PARAMS, argsStr);
                }
            }
            log.debug(prefix + ": method={}, args={}, stimateSession={}, dispatchSession={}, dispatchGateway={}", methodName, argsStr, stimateSession, dispatchSession, dispatchGateway);
        }
    }

    public static void logHttpRequest(Logger log, HttpMethodBase method) {
        if (log.isDebugEnabled() && method != null) {
            StringBuilder headers = new StringBuilder();
            Stream.of(method.getRequestHeaders()).forEach(headers::append);
            // If the URI cannot be rendered, the URIException is swallowed and nothing is logged
            // for this request.
            try {
                String uri = method.getURI().toString();
                String heradersStr = headers.toString();
                if (uri.contains("project~enter")) {
                    uri = removeCredentials(PATTERN_PWD_IN_HTTP_PARAMS, uri);
                    heradersStr = removeCredentials(PATTERN_PWD_IN_HTTP_HEADERS, heradersStr);
                }
                log.debug("Send Stimate HttpRequest: \n{} {}\nHEADERS:\n{}", method.getName(), uri, heradersStr);
            } catch (URIException e) {
            }
        }
    }

    public static void logBinaryResponse(Logger log, StimateResponse stimateResponse) {
        if (!log.isDebugEnabled()) {
            return;
        }
        try {
            // Parsing can throw StimlParserException, which is ignored. Both a parse error and a
            // null node produce no log line.
            Node node = stimateResponse.asNode();
            if (node != null) {
                String str = node.toFormattedString();
                if (!Strings.isNullOrEmpty(str) && str.length() > 10000) {
                    str = str.substring(0, 10000);
                }
                log.debug("Stiml Response:\n" + str);
            }
        } catch (StimlParserException e) {
            /*Игнорируем, т.к. данный метод нужен только для отладки вызовов.*/
        }
    }

    private static String removeCredentials(Pattern pattern, String str) {
        // "$1" puts back the captured key, so only the value is replaced by the fixed asterisks.
        return pattern.matcher(str).replaceAll("$1" + PWD_REPLACEMENT);
    }
}
