/*
 * Implements the Elasticsearch Client interface without doing any work: every non-void method
 * returns null, and every void method, including close, returns at once without calling any
 * ActionListener it is given. A component that needs a Client can be wired up with this class and
 * no cluster, but any code that dereferences a result fails with a NullPointerException. No state
 * is held, so instances are interchangeable and the order of calls does not matter.
 */
package ru.ralvotec.abi.modules.search.elasticsearch;

import java.util.Map;

import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.explain.ExplainRequest;
import org.elasticsearch.action.explain.ExplainRequestBuilder;
import org.elasticsearch.action.explain.ExplainResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequestBuilder;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollRequestBuilder;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.SearchScrollRequestBuilder;
import org.elasticsearch.action.termvectors.MultiTermVectorsRequest;
import org.elasticsearch.action.termvectors.MultiTermVectorsRequestBuilder;
import org.elasticsearch.action.termvectors.MultiTermVectorsResponse;
import org.elasticsearch.action.termvectors.TermVectorsRequest;
import org.elasticsearch.action.termvectors.TermVectorsRequestBuilder;
import org.elasticsearch.action.termvectors.TermVectorsResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

/** Mock client that does nothing and returns null everywhere. */
public class NoOpElasticsearchClient implements Client {
    /**
     * Returns no future, so a caller that calls actionGet or get on the result gets a
     * NullPointerException instead of a response.
     */
    public <Request extends ActionRequest, Response extends ActionResponse, RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> ActionFuture<Response> execute(Action<Request, Response, RequestBuilder> action, Request request) {
        return null;
    }

    /**
     * The listener is dropped, and neither onResponse nor onFailure runs, so code that only
     * continues from the listener never continues.
     */
    public <Request extends ActionRequest, Response extends ActionResponse, RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> void execute(Action<Request, Response, RequestBuilder> action, Request request, ActionListener<Response> listener) {

    }

    /**
     * Generic builder entry point that returns null, so any fluent chain started here stops with a
     * NullPointerException at its first call.
     */
    public <Request extends ActionRequest, Response extends ActionResponse, RequestBuilder extends ActionRequestBuilder<Request, Response, RequestBuilder>> RequestBuilder prepareExecute(Action<Request, Response, RequestBuilder> action) {
        return null;
    }

    /**
     * No thread pool exists, and callers that schedule work through it get null.
     */
    public ThreadPool threadPool() {
        return null;
    }

    /**
     * There are no connections or threads to release, so close has no effect and may be called any
     * number of times.
     */
    public void close() {

    }

    /**
     * There is no admin client, so chains such as admin().indices() or admin().cluster() fail at
     * their second call.
     */
    @Override
    public AdminClient admin() {
        return null;
    }

    /**
     * The index request is neither stored nor sent, and the returned future is null.
     */
    public ActionFuture<IndexResponse> index(IndexRequest request) {
        return null;
    }

    /**
     * As with the other asynchronous variants, the request is discarded and the listener is
     * ignored.
     */
    public void index(IndexRequest request, ActionListener<IndexResponse> listener) {

    }

    public IndexRequestBuilder prepareIndex() {
        return null;
    }

    public ActionFuture<UpdateResponse> update(UpdateRequest request) {
        return null;
    }

    public void update(UpdateRequest request, ActionListener<UpdateResponse> listener) {

    }

    /**
     * Both prepareUpdate overloads return null whatever index, type and id are given, including
     * null ones.
     */
    public UpdateRequestBuilder prepareUpdate() {
        return null;
    }

    public UpdateRequestBuilder prepareUpdate(String index, String type, String id) {
        return null;
    }

    /**
     * Each prepareIndex overload returns null, so prepareIndex(index, type).setSource(...) throws
     * before any document is built.
     */
    public IndexRequestBuilder prepareIndex(String index, String type) {
        return null;
    }

    public IndexRequestBuilder prepareIndex(String index, String type, String id) {
        return null;
    }

    /**
     * Delete requests are accepted and dropped, and no exception signals that nothing was removed.
     */
    public ActionFuture<DeleteResponse> delete(DeleteRequest request) {
        return null;
    }

    public void delete(DeleteRequest request, ActionListener<DeleteResponse> listener) {

    }

    public DeleteRequestBuilder prepareDelete() {
        return null;
    }

    public DeleteRequestBuilder prepareDelete(String index, String type, String id) {
        return null;
    }

    /**
     * A bulk request is ignored as a whole, however many actions it holds, and an empty bulk is
     * treated the same way.
     */
    public ActionFuture<BulkResponse> bulk(BulkRequest request) {
        return null;
    }

    public void bulk(BulkRequest request, ActionListener<BulkResponse> listener) {

    }

    /**
     * prepareBulk gives null, so adding requests to it with add(...) fails immediately.
     */
    public BulkRequestBuilder prepareBulk() {
        return null;
    }

    /**
     * Gets return a null future rather than a response whose exists flag is false, so a
     * missing-document check ends in a NullPointerException.
     */
    public ActionFuture<GetResponse> get(GetRequest request) {
        return null;
    }

    public void get(GetRequest request, ActionListener<GetResponse> listener) {

    }

    public GetRequestBuilder prepareGet() {
        return null;
    }

    public GetRequestBuilder prepareGet(String index, String type, String id) {
        return null;
    }

    public ActionFuture<MultiGetResponse> multiGet(MultiGetRequest request) {
        return null;
    }

    public void multiGet(MultiGetRequest request, ActionListener<MultiGetResponse> listener) {

    }

    public MultiGetRequestBuilder prepareMultiGet() {
        return null;
    }

    /**
     * Search gives a null future, not a response with zero hits.
     */
    public ActionFuture<SearchResponse> search(SearchRequest request) {
        return null;
    }

    public void search(SearchRequest request, ActionListener<SearchResponse> listener) {

    }

    /**
     * The index names are ignored, even when there are none or the array is null, and null is
     * returned.
     */
    @Override
    public SearchRequestBuilder prepareSearch(String... indices) {
        return null;
    }

    /**
     * Scroll paging can neither start nor continue: the scroll call and its builder both return
     * null, so a scroll loop fails on its first step.
     */
    public ActionFuture<SearchResponse> searchScroll(SearchScrollRequest request) {
        return null;
    }

    public void searchScroll(SearchScrollRequest request, ActionListener<SearchResponse> listener) {

    }

    public SearchScrollRequestBuilder prepareSearchScroll(String scrollId) {
        return null;
    }

    /**
     * Multi-search yields null rather than a response with one item per request.
     */
    public ActionFuture<MultiSearchResponse> multiSearch(MultiSearchRequest request) {
        return null;
    }

    public void multiSearch(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener) {

    }

    @Override
    public MultiSearchRequestBuilder prepareMultiSearch() {
        return null;
    }

    /**
     * termVectors and termVector are separate method groups with identical no-op bodies, so both
     * return null whichever spelling a caller uses.
     */
    public ActionFuture<TermVectorsResponse> termVectors(TermVectorsRequest request) {
        return null;
    }

    public void termVectors(TermVectorsRequest request, ActionListener<TermVectorsResponse> listener) {

    }

    public TermVectorsRequestBuilder prepareTermVectors() {
        return null;
    }

    public TermVectorsRequestBuilder prepareTermVectors(String index, String type, String id) {
        return null;
    }

    public ActionFuture<TermVectorsResponse> termVector(TermVectorsRequest request) {
        return null;
    }

    public void termVector(TermVectorsRequest request, ActionListener<TermVectorsResponse> listener) {

    }

    public TermVectorsRequestBuilder prepareTermVector() {
        return null;
    }

    public TermVectorsRequestBuilder prepareTermVector(String index, String type, String id) {
        return null;
    }

    /**
     * Multi term-vector requests are discarded like the single ones.
     */
    public ActionFuture<MultiTermVectorsResponse> multiTermVectors(MultiTermVectorsRequest request) {
        return null;
    }

    public void multiTermVectors(MultiTermVectorsRequest request, ActionListener<MultiTermVectorsResponse> listener) {

    }

    public MultiTermVectorsRequestBuilder prepareMultiTermVectors() {
        return null;
    }

    /**
     * ElasticsearchUtils.explain calls prepareExplain(...).setQuery(...) on its client, so with
     * this client that chain throws a NullPointerException before any request runs.
     */
    @Override
    public ExplainRequestBuilder prepareExplain(String index, String type, String id) {
        return null;
    }

    public ActionFuture<ExplainResponse> explain(ExplainRequest request) {
        return null;
    }

    /**
     * The explain listener is never called back.
     */
    public void explain(ExplainRequest request, ActionListener<ExplainResponse> listener) {

    }

    /**
     * Clearing a scroll does nothing, and since this client cannot open a scroll there is nothing
     * to release.
     */
    public ClearScrollRequestBuilder prepareClearScroll() {
        return null;
    }

    public ActionFuture<ClearScrollResponse> clearScroll(ClearScrollRequest request) {
        return null;
    }

    public void clearScroll(ClearScrollRequest request, ActionListener<ClearScrollResponse> listener) {

    }

    /**
     * Field-capability lookups return null in all three forms, not an empty field map.
     */
    public FieldCapabilitiesRequestBuilder prepareFieldCaps() {
        return null;
    }

    public ActionFuture<FieldCapabilitiesResponse> fieldCaps(FieldCapabilitiesRequest request) {
        return null;
    }

    public void fieldCaps(FieldCapabilitiesRequest request, ActionListener<FieldCapabilitiesResponse> listener) {

    }

    /**
     * No settings object is returned, not even an empty one, so settings().get(key) throws.
     */
    public Settings settings() {
        return null;
    }

    /**
     * Returns null instead of a client carrying the given headers, so calls chained after
     * filterWithHeader fail, and the headers map is never read.
     */
    public Client filterWithHeader(Map<String, String> headers) {
        return null;
    }
}
