/*
 * Turns a notification's action string into one of three client operations. handle only takes
 * strings that StimateJsonUtils recognises and parses them into a map. It then dispatches on the
 * "command" entry: "navigate" moves the workspace to a page, "request" sends a command to the
 * server through StimateCommonRpc, and "client" runs a locally registered intermediate-response
 * handler keyed by module and token. The class keeps no state.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl;

import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.AbiClientException;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers.StimateIntermediateResponseHandlers;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateJsonUtils;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.workspace.notifications.model.Notification;

public class StimateNotificationActionHandler {

    /**
     * An unknown command is ignored silently. "request" and "client" also do nothing when module
     * or token is null or empty, while "navigate" does not use them.
     */
    public void handle(Notification notification, String action) {
        if (!StimateJsonUtils.isStimateJson(action)) {
            return;
        }
        Map<String, Object> stmjson = StimateJsonUtils.parseHref(action);

        String command = (String) stmjson.get("command");

        // This check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (command == null) {
            return;
        }

        // params may be null, and every branch that reads it checks for null itself.
        Map<String, Object> params = (Map<String, Object>) stmjson.get("params");
        String module = (String) stmjson.get("module");
        String token = (String) stmjson.get("token");

        switch (command) {
            case "navigate":
                handleNavigate(notification, params);
                break;
            case "request":
                if (!Strings.isNullOrEmpty(module) && !Strings.isNullOrEmpty(token)) {
                    handleRequest(module, token, params);
                }
                break;
            case "client":
                if (!Strings.isNullOrEmpty(module) && !Strings.isNullOrEmpty(token)) {
                    handleClient(module, token, params);
                }
                break;
        }
    }

    /**
     * Finds the handler registered for this module and token, then calls it with a synthetic
     * response that has an empty data map and the notification params wrapped as parameters. If no
     * handler is registered, an AbiClientException is thrown.
     */
    private void handleClient(String module, String token, Map<String, Object> params) {
        StimateIntermadiateResponseHandler handler = StimateIntermediateResponseHandlers.get(new StimateIntermediateResponseHandlerKey(module, token));
        if (handler == null) {
            throw new AbiClientException("Для сообщения COM-сервера [module=" + module + ", token=" + token + "] не зарегистрирован обработчик");
        }
        StimateIntermediateResponse intermediateResponse = new StimateIntermediateResponse();
        intermediateResponse.setData(new HashMap<>());
        intermediateResponse.setParams(wrapParams(params));
        // The request argument is null, and both callback methods are empty, so nothing the
        // handler reports comes back to this class.
        handler.handle(null, intermediateResponse, new StimateIntermediateResponseHandlerCallback() {
            @Override
            public void onComplete(StimateIntermediateResponseParameter params) {
            }

            @Override
            public void onFailure(Throwable caught) {

            }
        });
    }

    /**
     * Navigates by the PageID entry. "-1" opens the stimate.common home token, and any other value
     * opens that section in stimate.documents. For example, PageID "42" gives
     * Token("stimate.documents", "section", "id", "42"). If params is missing or PageID is empty,
     * nothing happens. The notification argument is not read.
     */
    private void handleNavigate(Notification notification, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        String pageId = (String) params.get("PageID");
        if (Strings.isNullOrEmpty(pageId)) {
            return;
        }

        if ("-1".equals(pageId)) {
            Navigation.goToToken(new Token("stimate.common", "home").toFragment());
        } else {
            Navigation.goToToken(new Token("stimate.documents", "section", "id", pageId).toFragment());
        }
    }

    /**
     * Copies every params entry into an RpcRequest addressed by module and token, then sends it
     * asynchronously through StimateAsyncCall with a fresh default StimateAsyncResponseCallback.
     * No result is examined here.
     */
    private void handleRequest(String module, String token, Map<String, Object> params) {
        RpcRequest request = new RpcRequest(module, token);
        if (params != null) {
            FluentIterable.from(params.entrySet()).forEach(e -> request.addParameter(e.getKey(), e.getValue()));
        }
        StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandAsync(request, new StimateAsyncResponseCallback<>()));
    }

    /**
     * Converts a parsed JSON map recursively. A nested map becomes a parameter that holds its own
     * wrapped map, and any other value is wrapped as it is. For example, {a:1, b:{c:2}} gives
     * a→param(1) and b→param({c→param(2)}). A null input returns an empty map.
     */
    private Map<String, StimateIntermediateResponseParameter> wrapParams(Map<String, Object> params) {
        Map<String, StimateIntermediateResponseParameter> map = new HashMap<>();
        if (params != null) {
            FluentIterable.from(params.entrySet())
                    .forEach(e -> map.put(e.getKey(),
                            e.getValue() instanceof Map ? new StimateIntermediateResponseParameter(wrapParams((Map<String, Object>) e.getValue()))
                                    : new StimateIntermediateResponseParameter(e.getValue())));

        }
        return map;
    }
}
