/*
 * Models a timing metric reported within an RPC call. It reuses RpcEvent's ids and parent link, so
 * the metric nests under the call's begin step. It adds the metric name, which selects a fixed
 * label and is appended to the id. It also adds the metric value, which replaces the computed
 * delta when present.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

import com.google.common.base.Strings;
import com.google.gwt.debugpanel.common.StatisticsEvent;

import java.util.HashMap;
import java.util.Map;

public class StimateMetricEvent extends RpcEvent {

    /**
     * Shared by every instance and filled once when the class loads; two of the names map to the
     * same label.
     */
    private static Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_CLIENT_BEGIN_SESSION, "Запрос новой сессии шлюза");
        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_CLIENT_INVOKE, "Запрос метода шлюза");
        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_CLIENT_CLOSE_SESSION, "Запрос закрытия сессии шлюза");

        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_BEGIN_SESSION, "Запрос экземпляра COM-сервера");
        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_INVOKE, "Подготовка и вызов метода COM-сервера");
        NAMES.put(StatisticsEventConstants.METRIC_GATEWAY_CLOSE_SESSION, "Освобождение COM-сервера");

        NAMES.put(StatisticsEventConstants.METRIC_STIMATE_BEGIN_SESSION, "Инициализация COM-сервера");
        NAMES.put(StatisticsEventConstants.METRIC_STIMATE_INVOKE, "Обработка запроса COM-сервером");
        NAMES.put(StatisticsEventConstants.METRIC_STIMATE_CLOSE_SESSION, "Освобождение COM-сервера");

        NAMES.put(StatisticsEventConstants.METRIC_GWT_RPC, "Обработка запроса web-сервером");

    }

    private String metricName;
    private String metricValue;

    public StimateMetricEvent(StatisticsEvent evt) {
        super(evt);

        metricName = (String) evt.getExtraParameter("metricName");
        metricValue = (String) evt.getExtraParameter("metricValue");
    }

    @Override
    public String getName() {
        // An unknown or null metric name gets a generic label followed by the name itself.
        String result = NAMES.get(metricName);
        if (result != null) return result;

        return "Неизвестная метрика " + metricName;
    }

    @Override
    protected String buildId() {
        // The name is appended with no separator: "app.rpc.7.metrics.save" plus "gw-invoke" gives
        // "app.rpc.7.metrics.savegw-invoke".
        String result = super.buildId();
        result += getMetricName();
        return result;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricValue() {
        return metricValue;
    }

    @Override
    public double getDelta() {
        // without a reported metric value fall back to the measured delta
        if (Strings.isNullOrEmpty(metricValue)) {
            return super.getDelta();
        }

        // The value is divided by one million, so "2500000" gives 2.5; a non-numeric value makes
        // parseDouble throw NumberFormatException.
        return Double.parseDouble(metricValue) / 1000000.0;
    }

}
