/*
 * Serves the log REST API by querying an Elasticsearch index of log events through the injected
 * Client. getLog turns the request's criteria into filter clauses of a bool query, pages and sorts
 * it, and caps the reported total at the index's max result window. getLogContext finds one
 * record, then fetches its neighbours before and after it with search_after in a single
 * multi-search. Each hit becomes a ServerLogModel through documentToModel. The index and type
 * names are defaults until postConstruct replaces them from configuration.
 */
package ru.ralvotec.abi.modules.logging.rest;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.base.Strings;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.logging.WorkspaceLoggingConfigurationProperties;
import ru.ralvotec.abi.modules.logging.gwt.client.ServerLogModel;
import ru.ralvotec.abi.modules.logging.gwt.client.model.IndexMetadata;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

@RestController
public class LogRestImpl implements LogRest {

	@Autowired
	private Client client;
	@Autowired
	private WorkspaceLoggingConfigurationProperties properties;
	
	/**
	 * Defaults only; postConstruct overwrites both before any request is served.
	 */
	private String typeName ="event";
	private String indexName = "search-logs";


	@Override
	public Future<LogResponse> getLog(final LogRequest request) {
		// Every condition goes in a filter clause, so all given criteria must hold and none
		// affects scoring.
		final BoolQueryBuilder query = QueryBuilders.boolQuery();
		if (request.getDateFrom() != null) {
			query.filter(QueryBuilders.rangeQuery("timestamp").gte(request.getDateFrom().getTime()));
		}
		if (request.getDateTo() != null) {
			// The lower bound is inclusive and the upper exclusive: dateFrom 10:00 and dateTo
			// 11:00 include 10:00 but not 11:00.
			query.filter(QueryBuilders.rangeQuery("timestamp").lt(request.getDateTo().getTime()));
		}
		if (!Strings.isNullOrEmpty(request.getSearchQuery())) {
			final String searchQuery = request.getSearchQuery();
			// Free text matches if either the simple query-string search over the four fields or any
			// phrase match hits; that parser reads a '/' or an unclosed quote as text, not as an error.
			query.filter(QueryBuilders.disMaxQuery().add(
					QueryBuilders.simpleQueryStringQuery(searchQuery)
							.field("thread").field("logger").field("message").field("throwable")
							.boost(10))
					.add(QueryBuilders.matchPhraseQuery("thread", searchQuery)
							.boost(3))
					.add(QueryBuilders.matchPhraseQuery("logger", searchQuery)
							.boost(3))
					.add(QueryBuilders.matchPhraseQuery("message", searchQuery))
					.add(QueryBuilders.matchPhraseQuery("throwable", searchQuery)));			
		}		
		// Levels are matched as exact terms of their toString form.
		if (!Lists.isNullOrEmpty(request.getLevels())) {
			final String[] levels = request.getLevels()
					.stream()
					.map(l->l.toString())
					.toArray(String[]::new);
			query.filter(QueryBuilders.termsQuery("level", levels));
		}
		// These per-field phrase filters add to the free-text filter, so each one that is given
		// must also match.
		if(!Strings.isNullOrEmpty(request.getThread())){
		    query.filter(QueryBuilders.matchPhraseQuery("thread", request.getThread()));
		}
		if(!Strings.isNullOrEmpty(request.getLogger())){
		    query.filter(QueryBuilders.matchPhraseQuery("logger", request.getLogger()));
		}
		if(!Strings.isNullOrEmpty(request.getMessage())){
		    query.filter(QueryBuilders.matchPhraseQuery("message", request.getMessage()));
		}
		// Offset and limit map to from and size; offset 40 with limit 20 asks for hits 41 to 60.
		final SearchRequestBuilder requestBuilder = client.prepareSearch(indexName)
				.setTypes(typeName)
				.setQuery(query)
				.setSize(request.getLimit())
				.setFrom(request.getOffset());
		// Sorts are added in request order, so the first SortInfo is the primary key; any
		// direction other than ASC sorts descending.
		for (final SortInfo sortInfo : request.getSortInfo()) {
			final SortOrder order = sortInfo.getSortDir() == SortDir.ASC ? SortOrder.ASC : SortOrder.DESC;
			requestBuilder.addSort(sortInfo.getSortField(), order);
		}
		final SearchResponse response = requestBuilder.get();
		final SearchHits hits = response.getHits();
		final LogResponse result = new LogResponse();
		int totalHits = (int) hits.getTotalHits();
		final int maxResultWindow = getMaxResultWindow();
		// Elasticsearch refuses pages reaching past max_result_window, so the client is told no
		// more rows exist than that; 25,000 hits with a window of 10,000 reports 10,000 and
		// limited true.
		if (totalHits > maxResultWindow) {
			totalHits = maxResultWindow;			
			result.setLimited(true);
		}
		result.setTotalLength(totalHits);
		result.setOffset(request.getOffset());
		final List<ServerLogModel> data = new ArrayList<>();
		for (final SearchHit hit : hits) {
			// List rows leave out the throwable text; getDetails supplies it.
			final ServerLogModel model = documentToModel(hit, false);
			data.add(model);
		}
		result.setData(data);
		return Future.of(result);
	}

	@Override
	public Future<LogResponse> getLogContext(final LogContextRequest request) {
		final BoolQueryBuilder query = QueryBuilders.boolQuery();
		// The record is looked up by id, and also by thread when one is given, so a thread that
		// doesn't match the record yields an empty response.
		query.filter(QueryBuilders.termQuery("_id", request.getId()));
		// Neighbours are searched across all threads unless a thread is given.
		QueryBuilder currentThreadQuery = QueryBuilders.matchAllQuery();
        if (request.getThread() != null) {
            query.filter(QueryBuilders.termQuery("thread", request.getThread()));        
            currentThreadQuery = QueryBuilders.termQuery("thread", request.getThread());
        }
		// Using the same sort keys as the neighbour searches gives the hit sort values (timestamp,
		// _doc) from which search_after can resume.
		final SearchResponse currentRecordSearchResponse = client.prepareSearch(indexName)
				.setTypes(typeName)
				.setQuery(query)
				.setSize(1)
				.addDocValueField("timestamp")
				.addSort("timestamp", SortOrder.DESC)
				.addSort("_doc", SortOrder.ASC)
				.get();
		final LogResponse response = new LogResponse();
		// If the record isn't found, the response goes back with neither data nor total set.
		if (currentRecordSearchResponse.getHits().getHits().length == 1) {
			// sort values of the current record are the starting point for the records before and after it
			final Object[] searchAfterContext = currentRecordSearchResponse.getHits().getHits()[0].getSortValues();
			
			// Records before: newest first from the current record's position, so the first hit is
			// the one just before it.
			final SearchRequestBuilder firstSearch =  client.prepareSearch(indexName)
				.setTypes(typeName)
				.setQuery(currentThreadQuery)
				.setSize(request.getBeforeRecordsCount())
				.searchAfter(searchAfterContext)
				.addDocValueField("timestamp")
				.addSort("timestamp", SortOrder.DESC)
				.addSort("_doc", SortOrder.ASC);
 					
			// Records after: both sort keys are reversed, so search_after walks forward in time
			// from the current record.
			final SearchRequestBuilder secondSearch = client.prepareSearch(indexName)
				.setTypes(typeName)
				.setQuery(currentThreadQuery)
				.setSize(request.getAfterRecordsCount())
				.searchAfter(searchAfterContext)
				.addDocValueField("timestamp")
				.addSort("timestamp", SortOrder.ASC)
				.addSort("_doc", SortOrder.DESC);

			// Both neighbour searches go in one round trip; responses come back in the order
			// added, so index 0 holds the records before and index 1 the records after.
			final MultiSearchResponse multiSearchResponse = client.prepareMultiSearch()
					.add(firstSearch)
					.add(secondSearch)
					.get();
			
			final List<ServerLogModel> data = new ArrayList<>();

			// Reversing the descending before-hits, then appending the current record and the
			// after-hits, gives one ascending list; with before 2 and after 2 that is up to five
			// records, the requested one in the middle.
			fillDataInReverseOrder(multiSearchResponse.getResponses()[0].getResponse().getHits(), data);
			fillData(currentRecordSearchResponse.getHits(), data);			
			fillData(multiSearchResponse.getResponses()[1].getResponse().getHits(), data);			
			response.setData(data);
			// The total equals the rows returned, since context results aren't paged.
			response.setTotalLength(data.size());
		}
		return Future.of(response);
	}

	@Override
	public Future<ServerLogModel> getDetails(final String id) {
		final SearchRequestBuilder requestBuilder = client.prepareSearch(indexName)
				.setTypes(typeName)
				.setQuery(QueryBuilders.termQuery("_id", id));
		final SearchHits hits = requestBuilder.get().getHits();
		// An unknown id yields an empty model rather than null; if several hits came back, the
		// last one wins.
		ServerLogModel result = new ServerLogModel();
		for (final SearchHit hit : hits) {
			result = documentToModel(hit, true);			
		}
		return Future.of(result);
	}
	
	@Override
	public Future<List<IndexMetadata>> getOldIndexes() {
	    List<IndexMetadata> result = new ArrayList<>();
	    GetIndexResponse indexesResponse = client.admin().indices().prepareGetIndex()
            .addIndices(indexName)
            .get();
	    // getAliases is keyed by concrete index name; only indices whose name starts with
	    // inactive-logs are reported.
	    indexesResponse.getAliases().forEach(m->{
	        if(m.key.startsWith("inactive-logs")) {
	            IndexMetadata i = new IndexMetadata();
	            i.setName(m.key);
	            result.add(i);
	        }
	    })	    ;
	    // Sorted by name so the list comes back in a stable order.
	    Collections.sort(result, Comparator.comparing(IndexMetadata::getName));
	    return Future.of(result);
	}
	
	@Override
    public Future<Boolean> removeOldIndex(List<String> names) {	    
	    // Names without the inactive-logs prefix are dropped without notice, so this call can
	    // delete only such indices.
	    String[] namesArr = names.stream().filter(n->n.startsWith("inactive-logs"))
                .toArray(String[]::new);
	    // An empty list, or one where every name was dropped, fails here instead of sending an
	    // empty delete.
	    if(namesArr.length == 0){	    
	        throw new IllegalArgumentException("Cannot remove indexes: "+names);
	    }
	    DeleteIndexResponse resp = client.admin().indices().prepareDelete(namesArr).get();
	    // The result reports whether the cluster acknowledged the delete.
	    return Future.of(resp.isAcknowledged());
    }

	/**
	 * Runs after injection; indexName becomes the configured prefix followed by search-logs, and
	 * typeName comes straight from configuration.
	 */
	@PostConstruct
	void postConstruct() {
	    WorkspaceLoggingConfigurationProperties.ElasticsearchLoggingProperties elasticsearchProps = properties.getElasticsearch();
	    indexName = elasticsearchProps.getIndexNamePrefix() + "search-logs";
	    typeName = elasticsearchProps.getTypeName();
	}

	/**
	 * The casts expect level as Integer, timestamp as Long and the rest as String; a missing field
	 * is passed on as null, and throwable is copied only when detailed is true.
	 */
	private ServerLogModel documentToModel(final SearchHit hit, final boolean detailed) {
		final ServerLogModel result = new ServerLogModel();
		result.setId(hit.getId());
		final Map<String, Object> doc = hit.getSourceAsMap();
		result.setLevel((Integer) doc.get("level"));
		result.setLogger((String) doc.get("logger"));
		result.setMessage((String) doc.get("message"));
		result.setTimestamp((Long) doc.get("timestamp"));
		result.setThread((String) doc.get("thread"));
		if (detailed) {
			result.setThrowable((String) doc.get("throwable"));			
		}
		return result;		
	}

	/**
	 * Appends hits in the order the search returned them.
	 */
	private void fillData(final SearchHits hits, final List<ServerLogModel> data) {
		for (final SearchHit hit : hits) {
			final ServerLogModel model = documentToModel(hit, false);
			data.add(model);
		}
	}
	
	/**
	 * Appends hits last to first, turning a descending search into ascending order.
	 */
	private void fillDataInReverseOrder(final SearchHits hits, final List<ServerLogModel> data) {
		final SearchHit[] hitsArray = hits.getHits();
		for (int i = hitsArray.length-1; i >= 0; i--) {
			final SearchHit hit = hitsArray[i];
			final ServerLogModel model = documentToModel(hit, false);
			data.add(model);
		}
	}

	/**
	 * Reads max_result_window for the first index the name resolves to, with the setting's
	 * built-in default passed to SafeUtils.toInteger as the fallback; getLog calls it each time,
	 * costing one extra settings request per page.
	 */
	private int getMaxResultWindow() {
		final Integer defaultResult = IndexSettings.MAX_RESULT_WINDOW_SETTING.getDefault(null);
		final GetSettingsResponse response = client.admin().indices()
				.prepareGetSettings(indexName)
				.setNames(IndexSettings.MAX_RESULT_WINDOW_SETTING.getKey())
				.get();
		final ObjectCursor<String> firstIndexName = response.getIndexToSettings().keys().iterator().next();
		if (firstIndexName != null) {
			return SafeUtils.toInteger(
					response.getSetting(firstIndexName.value, IndexSettings.MAX_RESULT_WINDOW_SETTING.getKey()),
					defaultResult);
		} else {
			return defaultResult;
		}
	}
}
