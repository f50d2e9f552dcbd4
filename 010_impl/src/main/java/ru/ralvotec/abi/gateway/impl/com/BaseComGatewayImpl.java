/*
 * Base for gateway classes that send "module~action" requests to the estimate COM server through
 * the injected DispatchGatewayClient and wrap each reply in a StimateResponse. Every protected
 * invoke method funnels into the private invokeHandleRequest, which turns name/value arguments
 * into a comma-separated name:"value" string and appends session parameters. It then either calls
 * HandleRequestRaw for binary replies, or looks for a classpath stub JSON file before calling
 * HandleRequest. JSON replies are rewritten by postProcessResponse and then validated; dispatch
 * failures become gateway exceptions. Async variants add a WSM flag and then need a call context
 * already stored in StimateAsyncCallContextHolder, which they pass with the response to the
 * intermediate or callback handler.
 */
package ru.ralvotec.abi.gateway.impl.com;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.impl.com.async.StimateAsyncCallContextHolder;
import ru.ralvotec.abi.gateway.impl.com.async.StimateCallbackResponseHandler;
import ru.ralvotec.abi.gateway.impl.com.async.StimateIntermediateResponsePostProcessor;
import ru.ralvotec.abi.gateway.impl.com.json.StimateJsonResponse;
import ru.ralvotec.abi.gateway.impl.com.stiml.StimateBinaryResponse;
import ru.ralvotec.abi.gateway.impl.com.util.GatewayLogger;
import ru.ralvotec.abi.gateway.protocol.StimateProtocols;
import ru.ralvotec.abi.gateway.shared.EmptyStimateResponseException;
import ru.ralvotec.abi.gateway.shared.GatewayCallbackException;
import ru.ralvotec.abi.gateway.shared.GatewayException;
import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;
import ru.ralvotec.abi.gateway.shared.StimateGatewayInvokeTimeoutException;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;

public class BaseComGatewayImpl {
    private static final Logger log = LoggerFactory.getLogger(BaseComGatewayImpl.class);
    /**
     * Escapes a parameter value for use inside a quoted JSON string: double quote, backslash and
     * slash get a leading backslash, then Java control characters become escapes such as \n, so
     * a"b becomes a\"b.
     */
    public static final CharSequenceTranslator ESCAPE_JSON = new AggregateTranslator(
            new LookupTranslator(new String[][]{
                    {"\"", "\\\""},
                    {"\\", "\\\\"},
                    {"/", "\\/"},
            }),
            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE()));
    @Autowired
    private DispatchGateway dispatchGateway;
    @Autowired
    private DispatchGatewayClient client;
    @Autowired
    private StimateCallbackResponseHandler callbackHandler;
    @Autowired
    private StimateIntermediateResponsePostProcessor intermediateResponseHandler;

    /**
     * Builds the stub file name suffix from alternating name/value arguments; only values are
     * used, each as "-" plus its text with every non-word character replaced by "_", or "-null".
     * Nested arrays and lists are flattened recursively, so ("id", 5, "name", "a b") gives
     * "-5-a_b".
     */
    private String buildRequestStubArgs(Object... args) {
        StringBuilder result = new StringBuilder();
        // The index is advanced inside the body: by one for a nested array or list, by two for a
        // name/value pair.
        for (int i = 0; i < args.length; ) {
            if (args[i] instanceof Object[]) {
                result.append(buildRequestStubArgs((Object[]) args[i]));
                i++;
                continue;
            }
            if (args[i] instanceof List) {
                result.append(buildRequestStubArgs(((List) args[i]).toArray()));
                i++;
                continue;
            }
            result.append("-");
            if (args[i + 1] != null) {
                result.append(args[i + 1].toString().replaceAll("\\W", "_"));
            } else {
                result.append("null");
            }
            i += 2;
        }
        return result.toString();
    }


    /**
     * Appends each name/value pair to argsString as name:value with commas between pairs; a String
     * in name position takes the next element as its value, and arrays or lists there are expanded
     * recursively into the same builder. Any other type in name position throws
     * IllegalArgumentException, so ("id", 5, "f", null) yields id:"5",f:"null".
     */
    private void appendParams(StringBuilder argsString, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                // The post-increment reads the name and moves i to the value; the loop's own
                // increment then skips past the value.
                String name = (String) args[i++];
                // The comma depends on the builder's current length, so pairs added by a later
                // call, such as the session parameters, continue the same list.
                if (argsString.length() > 0)
                    argsString.append(",");
                argsString.append(name + ":");
                argsString.append(prepareStimateParameterValue(args[i]));
            } else {
                if (args[i] instanceof Object[]) {
                    appendParams(argsString, (Object[]) args[i]);
                } else {
                    if (args[i] instanceof List) {
                        appendParams(argsString, ((List) args[i]).toArray());
                    } else {
                        throw new IllegalArgumentException(
                                "Dispatch argument name should be String or String array for index [" + i + "]");
                    }
                }
            }
        }
    }

    /**
     * JsonElement values are inserted as their own text without quotes; every other value, null
     * included, is escaped and wrapped in double quotes, so null becomes "null" with the quotes.
     */
    private String prepareStimateParameterValue(Object value) {
        //TODO: разобраться с конвертацией параметров
        boolean needEscape = !(value instanceof JsonElement);
        String strValue = value != null ? value.toString() : null;
        return needEscape ? "\"" + escapeParamValue(strValue) + "\"" : strValue;
    }

    /**
     * Null passes through unchanged, which prepareStimateParameterValue then concatenates as the
     * text null.
     */
    private String escapeParamValue(String strValue) {
        return strValue != null ? ESCAPE_JSON.translate(strValue) : strValue;
    }

    /**
     * moduleAndAction is split on "~" into module and action, so "project~leave" gives module
     * project and action leave; a value without "~" makes parts[1] throw.
     */
    @SuppressWarnings("Duplicates")
    private StimateResponse invokeHandleRequest(
            boolean raw, DispatchGatewayClient client, String moduleAndAction, Object... args) {
        String[] parts = moduleAndAction.split("~");
        final String module = parts[0];
        final String action = parts[1];
        final StringBuilder argsString = new StringBuilder();
        if (args != null)
            appendParams(argsString, args);
        // Session parameters are added only when the client has a session with a non-null id, and
        // always after the caller's arguments.
        if (client.getStimateSession() != null && client.getStimateSession().getId() != null)
            appendParams(argsString, createStandardParams(client));
        try {
            // The binary path skips stub lookup and postProcessResponse, and its response is
            // always validated.
            if (raw) {
                Object response = client.invoke("HandleRequestRaw", module, action, argsString.toString());
                StimateResponse stimateResponse = new StimateResponse(new StimateBinaryResponse(response));
                GatewayLogger.logBinaryResponse(log, stimateResponse);
                checkStimateResponse(stimateResponse, module, action, argsString.toString());
                return stimateResponse;
            }
            // The stub is looked up with the caller's original arguments only, so its file name
            // does not depend on the session parameters added above; a null result means no stub
            // and the server is called.
            Object response = invokeHandleRequestStub(moduleAndAction, args);
            if (response == null) {
                response = client.invoke("HandleRequest", module, action, argsString.toString());
            }
            StimateResponse stimateResponse = new StimateResponse(new StimateJsonResponse(response));
            stimateResponse = postProcessResponse(stimateResponse, "HandleRequest", module, action, argsString.toString());
            // Validation is skipped when the argument string contains xml:"1", as appendParams
            // produces for a pair ("xml", 1).
            if (!argsString.toString().contains("xml:\"1\""))  checkStimateResponse(stimateResponse, module, action, argsString.toString());
            return stimateResponse;

        } catch (DispatchInvokeTimeoutException e) {
            // A timeout is reported with a message advising the user to end the current session
            // and start a new one.
            log.error("COM Invoke error", e);
            throw new StimateGatewayInvokeTimeoutException(
                    "Истекло время ожидания ответа от com-сервера сметы.\nРекомендуется завершить текущий " +
                            "сеанс работы и начать новый.",
                    e
            );
        } catch (DispatchException e) {
            log.error("COM Invoke error", e);
            throw new GatewayException("Ошибка при вызове шлюза com-сервера сметы: " + e.getMessage(), e);
        }
    }

    /**
     * Returns name/value pairs in the order appendParams expects: stimateSessionId with the
     * session id, then StimWebSrv only when the session holds that value; the caller has already
     * checked that the session and its id are non-null.
     */
    private Object[] createStandardParams(DispatchGatewayClient client) {
        List<Object> result = new LinkedList<>();
        result.add("stimateSessionId");
        result.add(client.getStimateSession().getId());
        Object srvNode = client.getStimateSession().get("StimWebSrv");
        if (srvNode != null) {
            result.add("StimWebSrv");
            result.add(srvNode);
        }
        return result.toArray();
    }

    /**
     * The request is sent synchronously first; only afterwards is the thread's call context
     * fetched, so a missing context fails after the server has already received the call.
     */
    @SuppressWarnings("Duplicates")
    private <M> StimateAsyncResponse<M> invokeAsyncHandleRequest(
            boolean raw, String moduleAndAction, Map<String, String> contextData, Object... args
    ) {
        // A new ArrayList is needed because Arrays.asList is fixed-size; the appended pair WSM, 1
        // is sent as WSM:"1", and null args give just that pair.
        List<Object> fixedArgs = args != null ? new ArrayList<>(Arrays.asList(args)) : new ArrayList<>();
        fixedArgs.add("WSM");
        fixedArgs.add(1);
        StimateResponse response = invokeHandleRequest(raw, getDispatchClient(), moduleAndAction, fixedArgs.toArray(new Object[0]));
        StimateAsyncCallContext caller = StimateAsyncCallContextHolder.get();
        if (caller == null) {
            throw new GatewayCallbackException(
                    "Ошибка при вызове метода сметы с поддержкой серверных сообщений: " +
                            "В текущем потоке не установлен контекст вызова. "
                            + "Проверьте, что на методе шлюза выставлена маркерная аннотация поддержки серверных сообщений");
        }
        // Records which protocol the reply used so later handling can decode it the same way.
        caller.setProtocol(raw ? StimateProtocols.Binary : StimateProtocols.Json);
        if (response.isIntermediateResponse()) {
            StimateIntermediateResponse intermediateResponse = response.asIntermediateResponse();
            // The server's context values are merged into the caller's context, which then
            // replaces the one in the intermediate response, so later processing works on the
            // current call's context.
            caller.sync(intermediateResponse.getContext());
            intermediateResponse.setContext(caller); //подмена на контекст текущего вызова
            if (contextData != null) {
                // contextData is copied into a new map, so later changes to the caller's map do
                // not reach the context.
                intermediateResponse.getContext().setData(new HashMap<>(contextData));
            }
            // The dispatch session id is passed along with the response for intermediate-response
            // processing.
            return intermediateResponseHandler.process(
                    response, intermediateResponse, caller, getDispatchClient().getDispatchSession().getId());
        } else {
            if (contextData != null) {
                caller.setData(new HashMap<>(contextData));
            }
            // A final (non-intermediate) reply goes straight to the callback handler with the same
            // caller context.
            return callbackHandler.handleResponse(caller, response);
        }
    }

    /**
     * Checks in a fixed order: empty reply, server-reported error, then per format that a JSON
     * reply parses and has a result element, or that a binary reply has a result; a reply that is
     * neither JSON nor binary passes once the first two checks pass.
     */
    private void checkStimateResponse(StimateResponse stimateResponse, String module, String action, String args) {
        if (stimateResponse.isEmpty()) {
            throw new EmptyStimateResponseException("COM-сервер сметы вернул пустой ответ для запроса [" + module + "~" + action + "]");
        }
        if (stimateResponse.hasError()) {
            throw new StimateResponseErrorException(stimateResponse.getErrorMessage(), stimateResponse.getErrorAttributes());
        }
        if (stimateResponse.isJson()) {
            try {
                // Called only to force a parse so a syntax error surfaces here; the parsed value
                // is not used.
                stimateResponse.asJson();
            } catch (JsonSyntaxException e) {
                log.error("Невалидный JSON-формат ответа от COM-сервера", e);
                throw new InvalidStimateResponseException("Невалидный JSON-формат ответа от COM-сервера для запроса [" + module + "~" + action + "]: " + e.getMessage());
            }
            if (stimateResponse.getResult() == null) {
                throw new InvalidStimateResponseException("В ответе COM-сервера отсутствует обязательный элемент \"result\" для запроса [" + module + "~" + action + "]");
            }
        } else {
            if (stimateResponse.isBinary()) {
                if (!stimateResponse.readBinary().result().exists()) {
                    throw new InvalidStimateResponseException(
                            "В ответе COM-сервера отсутствует обязательный элемент \"result\" для запроса [" + module + "~" + action + "]");
                }
            }
        }
    }

    /**
     * Исправления некорректных ответов COM-сервера сметы
     * @deprecated
     */
    @Deprecated
    private StimateResponse postProcessResponse(StimateResponse response, String method, String module, String action, String args) {
        // Matches module and action case-insensitively and returns a substitute response for known
        // irregular replies: a fixed result for some empty replies, an empty sections array for
        // the exact "sections":{} reply, and rewritten address values; anything else is returned
        // unchanged.
        if ("project".equalsIgnoreCase(module)) {
            if ("leave".equalsIgnoreCase(action)) {
                if (response.isEmpty()) {
                    log.warn("FIXCOM:Сервер сметы вернул пустой запрос при выходе из системы");
                    return new StimateResponse("{'result': 'ok'}");
                }
            } else if ("getsectionlist".equalsIgnoreCase(action)) {
                String stringResponse = response.as();
                // Only this exact text, compared ignoring case, is replaced; any other section
                // list passes through.
                if ("{\"result\":{\"sections\":{}}}".equalsIgnoreCase(stringResponse)) {
                    log.warn("FIXCOM:Сервер сметы вернул объект \"sections\":{} вместо массива \"sections\":[] в запросе project~getsectionlist");
                    return new StimateResponse("{\"result\":{\"sections\":[]}}");
                }
            }
        } else if ("documents".equalsIgnoreCase(module)) {
            if ("GetGroupTree".equalsIgnoreCase(action)) {
                if (response.isEmpty()) {
                    log.warn("FIXCOM:Сервер сметы вернул пустой ответ на запрос дереваа групп для документа");
                    return new StimateResponse("{'result': {}}");
                }
            }
        } else if ("books".equalsIgnoreCase(module)) {
            if ("GetGroupTree".equalsIgnoreCase(action)) {
                if (response.isEmpty()) {
                    log.warn("FIXCOM:Сервер сметы вернул пустой ответ на запрос дереваа групп для простого справочника");
                    return new StimateResponse("{'result': {}}");
                }
            }
        } else if ("programs".equalsIgnoreCase(module)) {
            if ("RefreshProgram".equalsIgnoreCase(action)) {
                if (response.isEmpty()) {
                    log.warn("FIXCOM:Сервер сметы вернул пустой ответ на запрос programs~RefreshProgram");
                    return new StimateResponse("{'result': 'ok'}");
                }
            } else if ("StopProcess".equalsIgnoreCase(action)) {
                if (response.isEmpty()) {
                    log.warn("FIXCOM:Сервер сметы вернул пустой ответ на запрос programs~StopProcess");
                    return new StimateResponse("{'result': 'ok'}");
                }
            }
        } else if ("organizations".equalsIgnoreCase(module)) {
            if ("HandleAddress".equalsIgnoreCase(action)) {
                String stringResponse = response.as();
                // Turns the values object into an array of field objects, for example
                // {"result":{"values":{"city":{"value":"X"}}}} becomes
                // {"result":{"values":[{"fieldName"="city","value":"X"}]}} after the following
                // steps.
                stringResponse = stringResponse.replace("\"values\":{}", "\"values\":[]");       //HandleAddress
                stringResponse = stringResponse.replace("\"values\":{", "\"values\":[");       //HandleAddress
                // Closes the array opened above by turning the four closing braces at the end into
                // "}]}}", which assumes the reply ends right after the values object.
                stringResponse = stringResponse.replace("}}}}", "}]}}");       //HandleAddress
                String[] fields = {"country", "region", "district", "community", "city", "street", "house", "bulkNo", "flatNo", "classificator",
                        "postIndex", "codeNo", "phone", "email", "isShared", "bulkType", "okatd", "regDate"};
                for (String s : fields) {
                    stringResponse = stringResponse.replace("\"" + s + "\":{", "{\"fieldName\"=\"" + s + "\",");
                }
                // A field that had an empty object, such as "city":{}, becomes
                // {"fieldName"="city",} after the loop and loses its trailing comma here.
                stringResponse = stringResponse.replace("\",}", "\"}");       //HandleAddress

                // The warning is logged for every HandleAddress reply, whether or not any
                // replacement changed the text.
                log.warn("FIXCOM:Сервер сметы вернул объект \"values\":{} вместо массива \"values\":[] в запросе organizations~HandleAddress");
                return new StimateResponse(stringResponse);
            }
        } else if ("address".equalsIgnoreCase(module)) {
            if ("GetAddressInfo".equalsIgnoreCase(action)) {
                // Same string rewriting as for organizations~HandleAddress, applied to
                // address~GetAddressInfo replies.
                String stringResponse = response.as();
                stringResponse = stringResponse.replace("\"values\":{}", "\"values\":[]");
                stringResponse = stringResponse.replace("\"values\":{", "\"values\":[");
                stringResponse = stringResponse.replace("}}}}", "}]}}");
                String[] fields = {"country", "region", "district", "community", "city", "street", "house", "bulkNo", "flatNo", "classificator",
                        "postIndex", "codeNo", "phone", "email", "isShared", "bulkType", "okatd", "regDate"};
                for (String s : fields) {
                    stringResponse = stringResponse.replace("\"" + s + "\":{", "{\"fieldName\"=\"" + s + "\",");
                }
                stringResponse = stringResponse.replace("\",}", "\"}");

                log.warn("FIXCOM:Сервер сметы вернул объект \"values\":{} вместо массива \"values\":[] в запросе address~GetAddressInfo");
                return new StimateResponse(stringResponse);
            }
        }

        return response;
    }

    /**
     * Pairs a result with the current dispatch session id taken from the client.
     */
    protected <T> StimateAsyncResponse<T> createStimateAsyncResponse(T result) {
        return new StimateAsyncResponse<>(result, getDispatchClient().getDispatchSession().getId());
    }

    /**
     * Looks for a stub reply file named after the request plus the suffix from
     * buildRequestStubArgs, for example "project~leave" with ("id", 5) looks for
     * project~leave-5.json. The relative name is resolved by getClass(), so it is searched next to
     * the runtime subclass; the base name is cut to 100 characters before ".json" is added.
     */
    protected String invokeHandleRequestStub(String method, Object... args) {
        String baseFileName = method + buildRequestStubArgs(args);
        if (baseFileName.length() > 100) baseFileName = baseFileName.substring(0, 100); //ограничение на размер файла
        StringBuilder responseFileName = new StringBuilder().append(baseFileName).append(".json");
        log.trace("Search stub response result from " + responseFileName.toString());
        URL responseUrl = getClass().getResource(responseFileName.toString());
        if (responseUrl != null) {
            try {
                log.trace("Read stub response result from " + responseFileName.toString());
                // A read failure is swallowed so the caller falls back to the real server call.
                return IOUtils.toString(responseUrl, "utf-8");
            } catch (IOException e) {
                //игнорирую ошибку, запрос уйдёт на сервер
            }
        }
        return null;
    }


    /**
     * Every invoke path gets its client here, so a subclass overriding this method changes the
     * target of all requests.
     */
    protected DispatchGatewayClient getDispatchClient() {
        return client;
    }

    protected StimateResponse invokeHandleRequest(String moduleAndAction, Object... args) {
        return invokeHandleRequest(false, getDispatchClient(), moduleAndAction, args);
    }

    protected StimateResponse invokeHandleRequestRaw(String moduleAndAction, Object... args) {
        return invokeHandleRequest(true, getDispatchClient(), moduleAndAction, args);
    }

    protected <M> StimateAsyncResponse<M> invokeAsyncHandleRequest(String moduleAndAction, Object... args) {
        // The null is cast so that the call selects the overload taking a context map.
        return invokeAsyncHandleRequest(false, moduleAndAction, (Map<String, String>) null, args);
    }

    protected <M> StimateAsyncResponse<M> invokeAsyncHandleRequest(
            String moduleAndAction, Map<String, String> contextData, Object... args
    ) {
        return invokeAsyncHandleRequest(false, moduleAndAction, contextData, args);
    }

    protected <M> StimateAsyncResponse<M> invokeAsyncHandleRequestRaw(String moduleAndAction, Object... args) {
        return invokeAsyncHandleRequest(true, moduleAndAction, (Map<String, String>) null, args);
    }

    protected <M> StimateAsyncResponse<M> invokeAsyncHandleRequestRaw(
            String moduleAndAction, Map<String, String> contextData, Object... args
    ) {
        return invokeAsyncHandleRequest(true, moduleAndAction, contextData, args);
    }

    public DispatchGateway getDispatchGateway() {
        return dispatchGateway;
    }

    public void setDispatchGateway(DispatchGateway dispatchGateway) {
        this.dispatchGateway = dispatchGateway;
    }

    /**
     * Replaces the client that getDispatchClient returns and therefore the one used by every
     * following request.
     */
    public void setClient(DispatchGatewayClient client) {
        this.client = client;
    }

}
