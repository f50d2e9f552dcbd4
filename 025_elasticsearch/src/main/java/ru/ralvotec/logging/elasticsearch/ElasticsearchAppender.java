/*
 * Turns each Logback event into a flat map of field names to values for indexing. It also names
 * the two classpath resources, the index settings and the mapping, that the base class's index
 * manager loads when it puts the active logs template.
 */
package ru.ralvotec.logging.elasticsearch;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import java.util.HashMap;
import java.util.Map;

public class ElasticsearchAppender extends ElasticsearchAppenderBase<ILoggingEvent> {

    @Override
    protected Map<String, Object> createDocument(ILoggingEvent event) {
        Map<String, Object> doc = new HashMap<>();

        doc.put("timestamp", event.getTimeStamp());
        // Both the numeric level (for example 20000 for INFO) and its name are stored. The
        // throwable field is added only when the event carries one, so documents without errors
        // have no such key.
        doc.put("level", event.getLevel().toInteger());
        doc.put("levelText", event.getLevel().toString());
        doc.put("logger", event.getLoggerName());
        doc.put("message", event.getFormattedMessage());
        doc.put("thread", event.getThreadName());

        if(event.getThrowableProxy()!=null) {
            doc.put("throwable", ThrowableProxyUtil.asString(event.getThrowableProxy()));
        }

        return doc;
    }

    @Override
    protected String getIndexSettingsResourceName() {
        return "log-index-settings.json";
    }

    @Override
    protected String getIndexMappingResourceName() {
        return "event-type.json";
    }
}
