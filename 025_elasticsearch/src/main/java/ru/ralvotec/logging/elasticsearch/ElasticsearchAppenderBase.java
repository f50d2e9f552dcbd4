/*
 * Logback appender that, when enabled, turns each event into a document on the logging thread and
 * queues it, while a single consumer thread hands queued documents to an
 * ElasticsearchLoggingIndexManager for indexing. start registers a JMX metrics bean and builds the
 * transport client. It then either connects at once to host:port or leaves a daemon thread polling
 * until setNodeEndpoint supplies an endpoint. init connects the client, sets up the index manager
 * and only then starts the consumer, so indexManager is set before any document is taken. The
 * volatile fields started, failedNodeWaiting and nodeEndpoint carry state between the configuring
 * thread, the waiting thread, the logging threads and the consumer.
 */
package ru.ralvotec.logging.elasticsearch;

import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

import ru.ralvotec.common.concurrency.Threads;
import ru.ralvotec.logging.elasticsearch.jmx.ElasticsearchAppenderMetricsBean;

public abstract class ElasticsearchAppenderBase<E> extends UnsynchronizedAppenderBase<E>
        implements ElasticsearchAppenderMetrics {

    /**
     * Used when waitForNodeStartup is set. It waits on its own daemon thread, so it does not keep
     * the JVM alive, for an endpoint to be supplied, then runs init. On timeout, or on a
     * RuntimeException from init, it marks the wait failed, which drops the queued documents and
     * makes append ignore later events.
     */
    private class NodeWaitingThread extends Thread {

        NodeWaitingThread() {
            super("ws-logging-es-NodeWaitingThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            if (waitForNode()) {
                try {
                    init();
                } catch (RuntimeException e) {
                    failNodeWaiting();
                }
            } else {
                failNodeWaiting();
            }
        }

        /**
         * Polls nodeEndpoint every 100 ms. With the default nodeWaitingTimeout of 300000 ms that
         * is at most about five minutes, or roughly 3000 checks. Returns true as soon as an
         * endpoint is seen.
         */
        private boolean waitForNode() {
            final long ts = System.currentTimeMillis();
            while ((System.currentTimeMillis() - ts) < nodeWaitingTimeout) {
                if (nodeEndpoint != null) {
                    return true;
                }
                Threads.sleep(100);
            }

            return false;
        }
    }

    /**
     * Drains the queue while started is true. The 100 ms poll timeout lets the loop see stop()
     * clearing started within about that time, instead of blocking on an empty queue. An interrupt
     * restores the interrupt flag and ends the thread.
     */
    private class EventsQueueConsumerThread extends Thread {

        EventsQueueConsumerThread() {
            super("ws-logging-es-EventsQueueConsumer");
        }

        @Override
        public void run() {
            while (started) {
                Map<String,Object> document = null;

                try {
                    document = documentsQueue.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                if (document != null) {
                    subAppend(document);
                }
            }
        }
    }


    /**
     * Resolves to the package name plus ":type=ElasticsearchAppenderMetrics". The name is fixed,
     * so every appender instance in one JVM uses the same name.
     */
    private static final String MBEAN_NAME = ElasticsearchAppenderMetrics.class.getPackage().getName() + ":type="
            + ElasticsearchAppenderMetrics.class.getSimpleName();

    private boolean waitForNodeStartup;
    private String host = "localhost";
    private int port = 9300;
    /**
     * In milliseconds, compared against System.currentTimeMillis differences in waitForNode.
     */
    private long nodeWaitingTimeout = 300000l;
    private String indexNamePrefix = "";
    private String typeName = "event";
    private boolean enabled; // required enable Elasticsearch appender (default to false)
    /**
     * In seconds, because the index manager schedules cleanup in TimeUnit.SECONDS; one day is
     * 86400.
     */
    private long cleanPeriod = TimeUnit.DAYS.toSeconds(1);
    /**
     * In days; the cleanup task converts it with TimeUnit.DAYS.
     */
    private long indexLifeTime = ElasticsearchLoggingIndexManager.DEFAULT_INDEX_LIFETIME;
    private long maxRolloverIndexAge = ElasticsearchLoggingIndexManager.DEFAULT_MAX_ROLLOVER_INDEX_AGE; // in days
    private long maxRolloverIndexDocs = ElasticsearchLoggingIndexManager.DEFAULT_MAX_ROLLOVER_INDEX_DOCS;
    /**
     * Seconds between rollover checks; 15 minutes gives 900.
     */
    private long rolloverPeriod = TimeUnit.MINUTES.toSeconds(15);

    private TransportClient client;
    private ElasticsearchLoggingIndexManager indexManager;
    private volatile boolean failedNodeWaiting;
    /**
     * Null until setNodeEndpoint is called, either by start from host and port or from outside
     * when waiting for node startup. The waiting thread reads it without locks.
     */
    private volatile ElasticsearchNodeEndpoint nodeEndpoint;

    private volatile boolean started;

    /**
     * Created without a capacity. Logging threads add to it in append, and
     * EventsQueueConsumerThread is the only reader.
     */
    private final BlockingQueue<Map<String,Object>> documentsQueue = new LinkedBlockingDeque<>();
    private volatile EventsQueueConsumerThread eventsQueueConsumerThread;

    /**
     * Returns early unless enabled, so super.start is never reached and Logback, which passes
     * events to append only for a started appender, never calls append here.
     */
    @Override
    public void start() {
        if (!enabled) {
            return;
        }

        try {
            registerJmxBean(this);

            // the node is the one whose address is given (the program's own with waitForNodeStartup), whatever its cluster's name
            client = new PreBuiltTransportClient(Settings.builder().put("client.transport.ignore_cluster_name", true).build());
            // Set before init so the consumer loop sees it as soon as the consumer starts.
            started = true;
            if(waitForNodeStartup) {
                new NodeWaitingThread().start();
            } else {
                setNodeEndpoint(new ElasticsearchNodeEndpoint(host, port));
                init();
            }

            // Called last, so Logback begins passing events to append only after the client exists
            // and, when not waiting, after init has started the consumer.
            super.start();
        } catch (NoNodeAvailableException | IllegalStateException e) {
            started = false;
            System.err.println("Error while connecting to Elasticsearch cluster");
            e.printStackTrace();
            addError("Error while connecting to Elasticsearch cluster", e);
        }
    }

    @Override
    public void stop() {
        // Clearing started first lets the consumer loop end after its current poll.
        started = false;
        if (enabled && client != null) {
            // The index manager's scheduled tasks use the client, so they are shut down before
            // client.close.
            if (indexManager != null) {
                indexManager.close();
            }
            client.close();
        }

        try {
            if (eventsQueueConsumerThread != null) {
                // Waits at most 1000 ms; join returns after that even if the consumer is still
                // inside an index call.
                eventsQueueConsumerThread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        unregisterJmxBean();

        super.stop();
    }

    public boolean isWaitForNodeStartup() {
        return waitForNodeStartup;
    }

    public void setWaitForNodeStartup(boolean waitForNodeStartup) {
        this.waitForNodeStartup = waitForNodeStartup;
    }

    /**
     * Sets the endpoint that init connects to. With waitForNodeStartup this is the call the
     * NodeWaitingThread waits for, and it must arrive within nodeWaitingTimeout.
     */
    public void setNodeEndpoint(ElasticsearchNodeEndpoint nodeEndpoint){
        this.nodeEndpoint = nodeEndpoint;
    }


    public String getHost() {
        return host;
    }

    public void setHost(String elasticsearchHost) {
        this.host = elasticsearchHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int elasticsearchPort) {
        this.port = elasticsearchPort;
    }

    public String getIndexNamePrefix() {
        return indexNamePrefix;
    }

    public void setIndexNamePrefix(String indexNamePrefix) {
        this.indexNamePrefix = indexNamePrefix;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getNodeWaitingTimeout() {
        return nodeWaitingTimeout;
    }

    public void setNodeWaitingTimeout(long nodeWaitingTimeout) {
        this.nodeWaitingTimeout = nodeWaitingTimeout;
    }

    public long getCleanPeriod() {
        return cleanPeriod;
    }

    public void setCleanPeriod(long cleanPeriod) {
        this.cleanPeriod = cleanPeriod;
    }

    public long getIndexLifeTime() {
        return indexLifeTime;
    }

    public void setIndexLifeTime(long indexLifeTime) {
        this.indexLifeTime = indexLifeTime;
    }

    public long getMaxRolloverIndexAge() {
        return maxRolloverIndexAge;
    }

    public void setMaxRolloverIndexAge(long maxRolloverIndexAge) {
        this.maxRolloverIndexAge = maxRolloverIndexAge;
    }

    public long getMaxRolloverIndexDocs() {
        return maxRolloverIndexDocs;
    }

    public void setMaxRolloverIndexDocs(long maxRolloverIndexDocs) {
        this.maxRolloverIndexDocs = maxRolloverIndexDocs;
    }

    public long getRolloverPeriod() {
        return rolloverPeriod;
    }

    public void setRolloverPeriod(long rolloverPeriod) {
        this.rolloverPeriod = rolloverPeriod;
    }

    /**
     * Number of documents created by append but not yet taken by the consumer, exposed through the
     * JMX bean that start registers.
     */
    @Override
    public int getQueueSize() {
        return documentsQueue.size();
    }

    /**
     * Creates a {@code Map} of String name as key and arbitrary object as value.
     */
    protected abstract Map<String, Object> createDocument(E eventObject);

    /**
     * Get name of resource file with settings of default lifecycle template index.
     */
    protected abstract String getIndexSettingsResourceName();

    /**
     * Get name of resource file with event JSON mapping.
     */
    protected abstract String getIndexMappingResourceName();

    /**
     * Runs on the calling logging thread, so createDocument's cost is paid there, and offer does
     * not block. While waiting for the node, documents build up until the consumer starts or the
     * wait fails.
     */
    @Override
    protected void append(E eventObject) {
        if(!enabled){
            return;
        }

        // After a failed wait no consumer will ever drain the queue, so events are dropped here
        // instead of being queued.
        if(failedNodeWaiting){
            return;
        }

        boolean queued = documentsQueue.offer(createDocument(eventObject));

        if(!queued) {
            System.err.println("WARNING: ElasticsearchAppender events queue is full");
            addWarn("ElasticsearchAppender events queue is full");
        }
    }

    /**
     * Called only from the consumer thread, which init starts after indexManager is set.
     */
    protected void subAppend(Map<String,Object> document) {
        indexManager.index(document);
    }

    /**
     * Runs either on the thread calling start or on the NodeWaitingThread. It connects the client
     * to the endpoint, then builds the index manager, which puts templates and schedules tasks,
     * and starts the consumer last.
     */
    private void init() {
        System.out.println("  Initialize Elasticsearch logging appender [" + getName() + "]:");
        System.out.println("    indexNamePrefix: " + indexNamePrefix);
        System.out.println("    typeName: " + typeName);
        System.out.println("    cleanPeriod: " + cleanPeriod);
        System.out.println("    indexLifeTime: " + indexLifeTime);
        System.out.println("    rolloverPeriod: " + rolloverPeriod);
        System.out.println("    maxRolloverIndexAge: " + maxRolloverIndexAge);
        System.out.println("    maxRolloverIndexDocs: " + maxRolloverIndexDocs);

        try {
            client.addTransportAddress(
                    new TransportAddress(InetAddress.getByName(nodeEndpoint.getHost()), nodeEndpoint.getPort()));
            initIndexManager();
        } catch (IOException e) {
            System.err.println("Error while connecting to Elasticsearch cluster");
            e.printStackTrace();
            // Unchecked, so on the waiting thread it marks the wait failed and no consumer is started.
            throw new RuntimeException(e);
        }

        eventsQueueConsumerThread = new EventsQueueConsumerThread();
        eventsQueueConsumerThread.start();
    }

    private void initIndexManager() {
        // All settings are passed before indexManager.init, because init schedules the rollover
        // and cleanup tasks with the periods set at that moment.
        indexManager = new ElasticsearchLoggingIndexManager(client, indexNamePrefix, typeName,
                getIndexSettingsResourceName(), getIndexMappingResourceName());
        indexManager.setCleanPeriod(cleanPeriod);
        indexManager.setIndexLifeTime(indexLifeTime);
        indexManager.setMaxRolloverIndexAgeInDays(maxRolloverIndexAge);
        indexManager.setMaxRolloverIndexDocs(maxRolloverIndexDocs);
        indexManager.setRolloverPeriod(rolloverPeriod);
        indexManager.init();
    }

    /**
     * The bean wraps this appender's metrics. If a bean is already registered under MBEAN_NAME it
     * is kept and no new one is registered. JMX errors only add a warning, so start carries on.
     */
    private void registerJmxBean(ElasticsearchAppenderMetrics metrics) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(MBEAN_NAME);
            if (!mbs.isRegistered(name)) {
                mbs.registerMBean(new ElasticsearchAppenderMetricsBean(metrics), name);
            }
        } catch (JMException e) {
            System.err.println("Error while installing JMX metric's bean");
            e.printStackTrace();
            addWarn("Error while installing JMX metric's bean", e);
        }
    }

    /**
     * Removes whatever bean is registered under the shared name. JMX errors only add a warning.
     */
    private void unregisterJmxBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(MBEAN_NAME);
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }
        } catch (JMException e) {
            System.err.println("Error while uninstalling JMX metric's bean");
            e.printStackTrace();
            addWarn("Error while uninstalling JMX metric's bean", e);
        }
    }

    /**
     * The flag is set before the clear, so append stops queueing and the documents no consumer
     * will take are discarded.
     */
    private void failNodeWaiting(){
        failedNodeWaiting = true;
        documentsQueue.clear();
    }
}
