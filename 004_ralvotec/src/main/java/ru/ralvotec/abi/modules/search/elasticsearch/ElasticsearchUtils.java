/*
 * Static debugging helpers for Elasticsearch: one renders any ToXContent object as pretty-printed
 * JSON, and the other runs an explain request for one document against a query and prints the
 * result.
 */
package ru.ralvotec.abi.modules.search.elasticsearch;

import java.io.IOException;

import org.elasticsearch.action.explain.ExplainResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;

public class ElasticsearchUtils {

    public static String asJsonString(final ToXContent xContent) {
        if (xContent == null) {
            // Null input gives the literal text NULL instead of throwing.
            return "NULL";
        }

        try {
            XContentBuilder builder = XContentFactory.jsonBuilder().prettyPrint();
            xContent.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder.string();
        } catch (IOException e) {
            // Conversion failures come back as text rather than being thrown, so callers always
            // receive a string.
            return "Error while converting: " + e.getMessage();
        }
    }

    public static void explain(final Client client, final QueryBuilder query, final String index, final String type, final String id) {
        // actionGet blocks until the explain response arrives, and the explanation goes to
        // standard output, not to a logger.
        ExplainResponse explainResponse = client.prepareExplain(index, type, id)
            .setQuery(query)
            .execute().actionGet();
        System.out.println(explainResponse.getExplanation());
    }
}
