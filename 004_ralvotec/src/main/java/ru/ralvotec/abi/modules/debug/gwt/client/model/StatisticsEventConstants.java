/*
 * Holds the string values a StatisticsEvent carries as its subsystem, its event group key, its
 * "type" extra parameter and its "metricName" extra parameter. The model classes compare against
 * them to pick a subclass, a label and parent links, and they concatenate them into ids, so
 * changing a value changes every id built from it.
 */
package ru.ralvotec.abi.modules.debug.gwt.client.model;

public final class StatisticsEventConstants {
    /**
     * Values for the startup subsystem: its bootstrap, external-resource and module-startup
     * groups, and their step types.
     */
    public static final String SUBSYSTEM_STARTUP = "startup";
    public static final String GROUP_BOOTSTRAP = "bootstrap";
    public static final String TYPE_SELECTING_PERMUTATION = "selectingPermutation";
    public static final String GROUP_LOAD_EXTERNAL_REFS = "loadExternalRefs";
    public static final String GROUP_MODULE_STARTUP = "moduleStartup";
    public static final String TYPE_MODULE_REQUESTED = "moduleRequested";
    public static final String TYPE_MODULE_EVAL_START = "moduleEvalStart";
    public static final String TYPE_MODULE_EVAL_END = "moduleEvalEnd";
    public static final String TYPE_ON_MODULE_LOAD_START = "onModuleLoadStart";

    /**
     * The RPC subsystem; its steps use the request and response types below between begin and end.
     */
    public static final String SUBSYSTEM_RPC = "rpc";

    public static final String TYPE_REQUEST_SERIALIZED = "requestSerialized";
    public static final String TYPE_REQUEST_SENT = "requestSent";
    public static final String TYPE_RESPONSE_RECEIVED = "responseReceived";
    public static final String TYPE_RESPONSE_DESERIALIZED = "responseDeserialized";

    /**
     * Values for the runAsync subsystem and its groups; StatisticsModelFactory returns null for
     * this subsystem.
     */
    public static final String SUBSYSTEM_RUN_ASYNC = "runAsync";
    public static final String GROUP_LEFTOVER_DOWNLOADS = "leftoverDownloads";
    public static final String GROUP_DOWNLOAD12 = "download12";
    public static final String GROUP_RUN_CALLBACKS = "runCallbacks12";

    /**
     * Types shared across subsystems. "metrics" marks an RPC event that StatisticsModelFactory
     * turns into a StimateMetricEvent.
     */
    public static final String TYPE_BEGIN = "begin";
    public static final String TYPE_END = "end";
    public static final String TYPE_METRICS = "metrics";

    /**
     * Values of the "metricName" parameter; StimateMetricEvent maps each one to a label and
     * appends it to the id.
     */
    public static final String METRIC_GWT_RPC = "gwt-rpc";
    public static final String METRIC_GATEWAY_CLIENT_BEGIN_SESSION = "gwc-begin";
    public static final String METRIC_GATEWAY_CLIENT_CLOSE_SESSION = "gwc-close";
    public static final String METRIC_GATEWAY_CLIENT_INVOKE = "gwc-invoke";

    public static final String METRIC_GATEWAY_BEGIN_SESSION = "gw-begin";
    public static final String METRIC_GATEWAY_CLOSE_SESSION = "gw-close";
    public static final String METRIC_GATEWAY_INVOKE = "gw-invoke";

    public static final String METRIC_STIMATE_BEGIN_SESSION = "com-begin";
    public static final String METRIC_STIMATE_CLOSE_SESSION = "com-close";
    public static final String METRIC_STIMATE_INVOKE = "com-invoke";

}
