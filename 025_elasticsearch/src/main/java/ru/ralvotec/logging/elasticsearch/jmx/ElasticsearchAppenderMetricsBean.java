package ru.ralvotec.logging.elasticsearch.jmx;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import ru.ralvotec.logging.elasticsearch.ElasticsearchAppenderMetrics;

/**
 * JMX view of the appender metrics: an MBean with the attributes of
 * {@link ElasticsearchAppenderMetrics}, read from the appender on each request.
 */
public class ElasticsearchAppenderMetricsBean extends StandardMBean implements ElasticsearchAppenderMetrics {

    private final ElasticsearchAppenderMetrics metrics;

    public ElasticsearchAppenderMetricsBean(ElasticsearchAppenderMetrics metrics) throws NotCompliantMBeanException {
        super(ElasticsearchAppenderMetrics.class);
        this.metrics = metrics;
    }

    @Override
    public int getQueueSize() {
        return metrics.getQueueSize();
    }
}
