/*
 * Keeps log documents in a chain of time-based indices behind aliases derived from one prefix.
 * init puts an index template for active indices, with settings and mapping read from classpath
 * resources and a search alias. If that template was absent, it also creates an inactive-index
 * template and the first active index, and it then starts a single-threaded scheduler. The
 * rollover task moves the active alias to a new index once an age or document limit is reached and
 * turns the old index into a shrunk, compressed inactive index. The cleanup task deletes inactive
 * indices whose newest event is older than the index lifetime. The setters take effect only if
 * called before init.
 */
package ru.ralvotec.logging.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.rollover.RolloverResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.max.Max;

public class ElasticsearchLoggingIndexManager {

	public static final String SEARCH_LOGS_ALIAS = "search-logs"; // alias name to all logs indices for full search
	public static final int DEFAULT_MAX_ROLLOVER_INDEX_AGE = 1; // one day
	public static final int DEFAULT_MAX_ROLLOVER_INDEX_DOCS = 250000;
	public static final int DEFAULT_INDEX_LIFETIME = 30; // one month
	public static final int DEFAULT_ROLLOVER_PERIOD = 900; // in seconds (every 15 minutes)
    public static final int DEFAULT_ROLLOVER_PERIOD_INITIAL_DELAY = 10; // in seconds
	public static final int DEFAULT_CLEAN_PERIOD = 86400; // in seconds (once a day)
    public static final int DEFAULT_CLEAN_PERIOD_INITIAL_DELAY = 10; // in seconds

	public static final String INACTIVE_LOGS_ALIAS = "inactive-logs"; // name prefix of inactive logs indices (merged and shrunk)
	public static final String ACTIVE_LOGS_ALIAS = "active-logs"; // alias name with one active logs index

	/**
	 * Shared across all managers, so each executor thread gets a distinct number, for example
	 * -thread-1, then -thread-2.
	 */
	private static final AtomicInteger EXECUTOR_THREAD_NUMBER = new AtomicInteger(0);

    /**
     * Must match the key the appender writes event times under; the cleanup task reads its
     * maximum.
     */
    static final String TIMESTAMP_FIELD_NAME = "timestamp";

    private final TransportClient client;
    private final String typeName;
	private final String activeLogsTemplateName;
    private final String activeLogsAliasName;
	private final String inactiveLogsTemplateName;
	private final String searchLogsAlias;
    private final String indexSettingsResource;
    private final String indexMappingResource;

    private ScheduledExecutorService executorService;

    private long rolloverPeriod = DEFAULT_ROLLOVER_PERIOD;
    private long rolloverPeriodInitialDelay = DEFAULT_ROLLOVER_PERIOD_INITIAL_DELAY;
    private long cleanPeriod = DEFAULT_CLEAN_PERIOD;
    private long cleanPeriodInitialDelay = DEFAULT_CLEAN_PERIOD_INITIAL_DELAY;
    private long indexLifeTime = DEFAULT_INDEX_LIFETIME;
    private long maxRolloverIndexDocs = DEFAULT_MAX_ROLLOVER_INDEX_DOCS;
    private long maxRolloverIndexAgeInDays = DEFAULT_MAX_ROLLOVER_INDEX_AGE;

    /**
     * With prefix "app-" the write alias and the active template are both named "app-active-logs",
     * and the template matches "app-active-logs-*". The inactive template is "app-inactive-logs"
     * and the search alias is "app-search-logs".
     */
    ElasticsearchLoggingIndexManager(TransportClient client, String indexPrefixName, String typeName,
                                     String indexSettingsResource, String indexMappingResource) {
        this.client = client;
        this.typeName = typeName;
        this.indexSettingsResource = indexSettingsResource;
        this.indexMappingResource = indexMappingResource;
        this.activeLogsTemplateName = indexPrefixName + ACTIVE_LOGS_ALIAS;
        this.activeLogsAliasName = indexPrefixName + ACTIVE_LOGS_ALIAS;
        this.inactiveLogsTemplateName = indexPrefixName + INACTIVE_LOGS_ALIAS;
        this.searchLogsAlias = indexPrefixName + SEARCH_LOGS_ALIAS;
    }

    /**
     * Writes through the alias, which after each rollover points at the newest index. execute()
     * sends the request asynchronously and the returned future is not waited on, so the consumer
     * thread does not block for each document.
     */
    void index(Map<String,Object> doc) {
        client.prepareIndex(activeLogsAliasName, typeName)
                .setSource(doc)
                .execute();
    }

    /**
     * Does nothing before init. shutdownNow interrupts a running rollover or cleanup and cancels
     * pending runs, then the call waits up to 10 s for them to end.
     */
    void close() {
        if (executorService == null) {
            return;
        }
        executorService.shutdownNow();

        try {
            boolean terminated = executorService.awaitTermination(10, TimeUnit.SECONDS);
            if (!terminated) {
                System.err.println("Timeout waiting for Elasticsearch appender executor service stop");
            }
        } catch (InterruptedException e) {
            System.err.println("Interrupted while waiting for Elasticsearch appender executor service stop");
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    void setRolloverPeriod(long rolloverPeriod) {
        this.rolloverPeriod = rolloverPeriod;
    }

    void setCleanPeriod(long cleanPeriod) {
        this.cleanPeriod = cleanPeriod;
    }

    void setIndexLifeTime(long indexLifeTime) {
        this.indexLifeTime = indexLifeTime;
    }

    void setMaxRolloverIndexDocs(long maxIndexDocs) {
        this.maxRolloverIndexDocs = maxIndexDocs;
    }

    void setMaxRolloverIndexAgeInDays(long maxIndexAgeInDays) {
        this.maxRolloverIndexAgeInDays = maxIndexAgeInDays;
    }

    void init() {
        initIndex();
        initTasks();
    }

	/**
	 * Initialize log indices. Puts the active logs template; if it did not exist yet, also creates
	 * the inactive logs template and the first active logs index.
	 */
    private void initIndex() {
    	final IndicesAdminClient indicesApi = client.admin().indices();

		final GetIndexTemplatesResponse response = indicesApi.prepareGetTemplates(activeLogsTemplateName).get();
		// The active template's absence marks a first setup. Only then are the inactive template
		// and the first index created, so a restart against an existing cluster keeps its current
		// indices.
		boolean shouldCreateIndex = response.getIndexTemplates().isEmpty();

    	// Put on every init, replacing the stored template, so edited settings or mapping
    	// resources apply to indices created afterwards. Every new active index joins the search
    	// alias through this template.
    	indicesApi.preparePutTemplate(activeLogsTemplateName)
				.setPatterns(Collections.singletonList(activeLogsTemplateName + "-*"))
				.addAlias(new Alias(searchLogsAlias))
                .setSettings(getResourceAsString(indexSettingsResource), XContentType.JSON)
    			.addMapping(typeName, getResourceAsString(indexMappingResource), XContentType.JSON)
    			.get();

        if (shouldCreateIndex) {
        	// Inactive indices get one shard, no replicas and best_compression. The names the
        	// rollover task gives inactive indices match this template's pattern.
        	indicesApi.preparePutTemplate(inactiveLogsTemplateName)
					.setPatterns(Collections.singletonList(inactiveLogsTemplateName + "-*"))
					.setSettings(Settings.builder()
							.put("number_of_shards", 1)
							.put("number_of_replicas", 0)
							.put("codec", "best_compression")
							.build()
							)
					.get();

        	// Date-math name that resolves to the active prefix, the current day and -000001; each
        	// rollover increments the trailing number. The write alias is attached explicitly
        	// here, while the search alias comes from the template.
        	indicesApi.prepareCreate("<" + activeLogsTemplateName + "-{now/d}-000001>").addAlias(new Alias(activeLogsAliasName)).get();
        }
    }

    private void initTasks() {
        // One thread, so rollover and cleanup never run at the same time. With a fixed delay, each
        // next run is timed from the end of the previous one, and the first runs after 10 s.
        executorService = new ScheduledThreadPoolExecutor(1, r ->
            new Thread(r, "ElasticsearchLoggingExecutor-thread-" + EXECUTOR_THREAD_NUMBER.incrementAndGet())
        );

        // schedule index rollover task
        executorService.scheduleWithFixedDelay(
                catchingErrors(this::rolloverLoggingIndex, "rollover"), rolloverPeriodInitialDelay, rolloverPeriod, TimeUnit.SECONDS);

        // schedule remove old indices task. Old indices are inactive indices with old timestamp
        executorService.scheduleWithFixedDelay(
                catchingErrors(this::removeOldIndices, "cleanup"), cleanPeriodInitialDelay, cleanPeriod, TimeUnit.SECONDS);
    }

    /**
     * A ScheduledExecutorService never runs a periodic task again once it throws, so
     * RuntimeExceptions are printed and swallowed to keep both schedules going. Other Throwables
     * are not caught.
     */
    private static Runnable catchingErrors(Runnable task, String taskName) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Elasticsearch appender " + taskName + " task failed");
                e.printStackTrace();
            }
        };
    }

    /**
     * Rolls over when either condition holds: with the defaults, once the index is a day old or
     * holds 250000 documents. If any step below throws, the later steps are not run for that old
     * index.
     */
    private void rolloverLoggingIndex() {
        final IndicesAdminClient indicesApi = client.admin().indices();
        final RolloverResponse rolloverResponse = indicesApi.prepareRolloverIndex(activeLogsAliasName)
                .addMaxIndexAgeCondition(new TimeValue(maxRolloverIndexAgeInDays, TimeUnit.DAYS))
                .addMaxIndexDocsCondition(maxRolloverIndexDocs)
                .get();

        if (rolloverResponse.isRolledOver()) {
            // 0. Get old active index name
            final String oldIndex = rolloverResponse.getOldIndex();

            // 1. Switch old index to read-only state
            indicesApi.prepareUpdateSettings(oldIndex)
                    .setSettings(Settings.builder()
                            .put("index.blocks.write", true)
                            .build())
                    .get();

            // 2. Shrink old index into inactive index
            String inactiveLogIndexName = oldIndex.replace("active-logs-", "inactive-logs-");
            // A shrink needs a write-blocked source, hence step 1. The new name swaps
            // "active-logs-" for "inactive-logs-", so "app-active-logs-X-000003" becomes
            // "app-inactive-logs-X-000003" and picks up the inactive template's single shard and
            // compression.
            indicesApi.prepareResizeIndex(oldIndex, inactiveLogIndexName).get();

            // 3. Replace old index with inactive index in search alias
            indicesApi.prepareAliases()
                    .removeAlias(oldIndex, searchLogsAlias)
                    .addAlias(inactiveLogIndexName, searchLogsAlias)
                    .get();

            // 4. Force merge segments in index to 1 (max) to minimize storage usage
            indicesApi.prepareForceMerge(inactiveLogIndexName)
                    .setMaxNumSegments(1)
                    .get();

            // 5. Remove old index
            indicesApi.prepareDelete(oldIndex).get();
        }
    }

    private void removeOldIndices() {
        // With indexLifeTime 30 the cutoff is now minus 2,592,000,000 ms.
        final long removeOlderThan = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(indexLifeTime);

        final IndicesAdminClient indicesApi = client.admin().indices();
        final GetIndexResponse response = indicesApi.prepareGetIndex().addIndices(inactiveLogsTemplateName + "-*").get();

        // remove inactive indices whose newest event is older than the index life time
        final String[] inactiveIndices = response.getIndices();
        List<String> indicesToRemove = new ArrayList<>();
        for (String index : inactiveIndices) {
            // Size 0 returns no hits, only the maximum of the timestamp field for this index.
            SearchResponse searchMaxTimestampResponse = client.prepareSearch(index)
                    .setSize(0)
                    .addAggregation(AggregationBuilders.max("max").field(TIMESTAMP_FIELD_NAME))
                    .get();

            Max maxAggregation = searchMaxTimestampResponse.getAggregations().get("max");

            // Timestamps are epoch milliseconds as written by the appender. An index with no
            // timestamp values yields negative infinity, which casts to Long.MIN_VALUE and so is
            // removed.
            if ((long) maxAggregation.getValue() < removeOlderThan) {
                indicesToRemove.add(index);
            }
        }

        // All old indices are deleted in one request; when none qualify, no request is sent.
        if (!indicesToRemove.isEmpty()) {
            indicesApi.prepareDelete(indicesToRemove.toArray(new String[] {})).get();
        }
    }

    /**
     * A name without a leading slash is resolved relative to this class's package, and
     * IOUtils.toString(InputStream) decodes with the platform default charset. An IOException is
     * rethrown unchecked as ElasticsearchAppenderException.
     */
    private String getResourceAsString(String resourceName) {
		try {
			try (InputStream in = getClass().getResourceAsStream(resourceName)) {
				return IOUtils.toString(in);
			}
	 	} catch (IOException e) {
	 		throw new ElasticsearchAppenderException("Error while getting resource [" + resourceName + "] from classpath", e);
	 	}
	}
}
