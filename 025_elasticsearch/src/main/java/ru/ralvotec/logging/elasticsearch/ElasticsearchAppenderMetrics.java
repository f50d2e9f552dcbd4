/*
 * Read-only metric the appender exposes: how many documents are still queued.
 */
package ru.ralvotec.logging.elasticsearch;

public interface ElasticsearchAppenderMetrics {

    int getQueueSize();

}
