/*
 * Bundles the search string, extra string parameters and an Elasticsearch BoolQueryBuilder, so
 * query extensions can read the request and add clauses to the one shared builder.
 */
package ru.ralvotec.abi.modules.search.extensions.points;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchQueryExtensionContext {

    private final String query;
    private final Map<String, String> data;
    private final BoolQueryBuilder queryBuilder;
        
    public SearchQueryExtensionContext(String query, Map<String, String> data, BoolQueryBuilder queryBuilder) {
	super();
	this.query = query;
	// Read-only view of the caller's map, so extensions cannot change it; null data throws
	// NullPointerException.
	this.data = Collections.unmodifiableMap(data);
	this.queryBuilder = queryBuilder;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, String> getData() {
        return data;
    }

    public BoolQueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

}
