package ru.ralvotec.common.gwt.client.rpc;

import com.google.common.base.Strings;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.impl.RpcStatsContext;

/** Processor for metrics. */
final class MetricsProcessor
{
    private static final String METRICS_HEADER = "X-Metrics";

    private MetricsProcessor()
    {
    }
    
    static void process(String methodName, Response result, RpcStatsContext statsContext)
    {
        // Returns at once when the header is absent or empty.
        String metricsPacked = result.getHeader(METRICS_HEADER);
        if (Strings.isNullOrEmpty(metricsPacked))
            return;
        
        // header format: name1:value1;name2:value2
        for(String pack : metricsPacked.split(";"))
        {
            // Malformed pairs are skipped. So is a pair whose value contains ':'; "a:1:2" splits
            // into 3 parts.
            String[] pr = pack.split(":");
            if (pr.length != 2)
                continue;
            
            String mname = pr[0];
            String mvalue = pr[1];
            
            JavaScriptObject stat = stat(statsContext, methodName, "metrics", mname, mvalue);
            statsContext.stats(stat);
        }
    }

    /**
     * Builds one stats record per metric, as the call's own time stat (moduleName, subSystem "rpc",
     * evtGroup, method, millis) of type "metrics", with the metric's metricName and metricValue.
     */
    private static native JavaScriptObject stat(RpcStatsContext statsContext, String methodName, String category, String name, String value) /*-{
        var stat = statsContext.@com.google.gwt.user.client.rpc.impl.RpcStatsContext::timeStat(Ljava/lang/String;Ljava/lang/String;)(methodName, category);
        stat.metricName = name;
        stat.metricValue = value;
        
        return stat; 
    }-*/;
}
