/*
 * Models one step of a GWT RPC call for the debug panel, deriving from a StatisticsEvent an id, a
 * display label, a parent and predecessor links. Ids have the form
 * module.subsystem.group.type.method, so the steps of one call differ only in type. Steps run
 * begin, requestSerialized, requestSent, responseReceived, responseDeserialized, end. Every
 * non-begin step has the begin step as its parent and the previous step as its predecessor.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

import com.google.gwt.debugpanel.common.StatisticsEvent;

public class RpcEvent extends StatisticsModel {

    private String method;

    public RpcEvent(StatisticsEvent evt) {
        super(evt);

        // When "method" is absent, this stays null and every id ends in the text "null".
        method = (String) evt.getExtraParameter("method");

        // drop the generated proxy suffix from the service method name
        if (method != null) {
            // replace removes every occurrence, so "EchoService_Proxy.echo" becomes
            // "EchoService.echo".
            method = method.replace("_Proxy", "");
        }
    }

    /**
     * Maps a step to the type just before it in the sequence. Begin and unknown types get an empty
     * array, and a null type makes the switch throw NullPointerException.
     */
    private String[] getPrevTypes() {
        switch (getType()) {
            case StatisticsEventConstants.TYPE_REQUEST_SERIALIZED: {
                return new String[]{StatisticsEventConstants.TYPE_BEGIN};
            }

            case StatisticsEventConstants.TYPE_REQUEST_SENT: {
                return new String[]{StatisticsEventConstants.TYPE_REQUEST_SERIALIZED};
            }

            case StatisticsEventConstants.TYPE_RESPONSE_RECEIVED: {
                return new String[]{StatisticsEventConstants.TYPE_REQUEST_SENT};
            }

            case StatisticsEventConstants.TYPE_RESPONSE_DESERIALIZED: {
                return new String[]{StatisticsEventConstants.TYPE_RESPONSE_RECEIVED};
            }

            case StatisticsEventConstants.TYPE_END: {
                return new String[]{StatisticsEventConstants.TYPE_RESPONSE_DESERIALIZED};
            }

            default: {
                return new String[0];
            }
        }
    }

    @Override
    protected String buildId() {
        // Example: module "app", subsystem "rpc", group "7", type "requestSent" and method "save"
        // give "app.rpc.7.requestSent.save".
        return getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." + getType() + "." + getMethod();
    }

    @Override
    public String getName() {
        switch (getType()) {
            case StatisticsEventConstants.TYPE_BEGIN: {
                return "Запрос сервиса " + getMethod();
            }

            case StatisticsEventConstants.TYPE_REQUEST_SERIALIZED: {
                return "Подготовка запроса";
            }

            case StatisticsEventConstants.TYPE_REQUEST_SENT: {
                return "Отправка запроса на сервер";
            }

            case StatisticsEventConstants.TYPE_RESPONSE_RECEIVED: {
                return "Получение ответа";
            }

            case StatisticsEventConstants.TYPE_RESPONSE_DESERIALIZED: {
                return "Распаковка ответа";
            }

            case StatisticsEventConstants.TYPE_END: {
                return "Обработка ответа";
            }

            default: {
                return "";
            }
        }
    }

    @Override
    public String getParentId() {

        // Every non-begin type, known or not, gets the begin id of the same group and method, e.g.
        // "app.rpc.7.begin.save".
        if (StatisticsEventConstants.TYPE_BEGIN.equals(getType())) {
            return null;
        }

        return getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." +
                StatisticsEventConstants.TYPE_BEGIN + "." + getMethod();
    }

    @Override
    public boolean isHidden() {
        return StatisticsEventConstants.TYPE_END.equals(getType());
    }

    public String getMethod() {
        return method;
    }


    @Override
    public String[] getPrevIds() {
        // Uses the same prefix as buildId, so requestSent yields the single id of the
        // requestSerialized step.
        String[] prevTypes = getPrevTypes();

        String[] result = new String[prevTypes.length];

        for (int i = 0; i < prevTypes.length; i++) {

            result[i] = getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." + prevTypes[i] + "." + getMethod();
        }

        return result;
    }

    @Override
    public String getPrevIdBy(String type) {
        // Unlike getPrevIds, the caller names the type, so any sibling step of the same call can
        // be looked up.
        return getModuleName() + "." + getSubSystem() + "." + getEvtGroup() + "." + type + "." + getMethod();
    }
}
