package ru.ralvotec.logging.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The server log's appender (logback-spring.xml) when no node answers at the address it is given.
 */
class ElasticsearchAppenderTest {

    private final LoggerContext loggerContext = new LoggerContext();

    private ElasticsearchAppender appender(boolean waitForNodeStartup, int port) {
        ElasticsearchAppender appender = new ElasticsearchAppender();
        appender.setContext(loggerContext);
        appender.setName("ELASTICSEARCH");
        appender.setEnabled(true);
        appender.setWaitForNodeStartup(waitForNodeStartup);
        appender.setHost("localhost");
        appender.setPort(port);
        return appender;
    }

    private LoggingEvent event(String message) {
        Logger logger = loggerContext.getLogger(ElasticsearchAppenderTest.class);
        return new LoggingEvent(Logger.class.getName(), logger, Level.INFO, message, null, null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The address the node gives (wait-for-node-startup) answers no node: the appender stops keeping the events.
     */
    @Test
    void appenderWhoseNodeFailsKeepsNoEvents() throws Exception {
        ElasticsearchAppender appender = appender(true, 9300);
        appender.start();
        try {
            appender.setNodeEndpoint(new ElasticsearchNodeEndpoint("localhost", freePort()));
            boolean dropped = false;
            for (int i = 0; i < 100 && !dropped; i++) {
                appender.doAppend(event("event " + i));
                Thread.sleep(100);
                dropped = appender.getQueueSize() == 0;
            }
            assertTrue(dropped, "events kept: " + appender.getQueueSize());
        } finally {
            appender.stop();
        }
    }

    /**
     * An appender given an address where no node answers (wait-for-node-startup off) fails its start and is stopped
     * as logging stops: its metrics bean is gone.
     */
    @Test
    void appenderFailedToStartStops() throws Exception {
        ElasticsearchAppender appender = appender(false, freePort());
        appender.start();
        appender.stop();
        ObjectName metricsBean = new ObjectName(ElasticsearchAppenderMetrics.class.getPackage().getName() + ":type="
                + ElasticsearchAppenderMetrics.class.getSimpleName());
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(metricsBean));
    }
}
