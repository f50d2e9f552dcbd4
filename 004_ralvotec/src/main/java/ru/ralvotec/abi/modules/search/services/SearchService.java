/*
 * Runs full-text searches over one Elasticsearch index of searchable documents and removes stale
 * entries from it. searchByQuery builds a native query from three parts: a scoring part that ranks
 * title and content matches, a filter part from buildFilters (type list, public-only access for
 * unauthenticated users, then search extensions), and highlight settings that wrap matches in
 * brace markers. The template hands the raw response to searchResponseToDto, which turns the hits
 * into result items. Index name and type are read once from the SearchableDocument mapping in the
 * constructor. Document providers, keyed by type, are injected by setDocumentsProviders and
 * consulted by removeIfOrphan.
 */
package ru.ralvotec.abi.modules.search.services;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.disMaxQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchPhrasePrefixQuery;
import static org.elasticsearch.index.query.QueryBuilders.simpleQueryStringQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.index.query.QueryBuilders.termsQuery;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.aggregation.AggregatedPage;
import org.springframework.data.elasticsearch.core.aggregation.impl.AggregatedPageImpl;
import org.springframework.data.elasticsearch.core.convert.ElasticsearchConverter;
import org.springframework.data.elasticsearch.core.mapping.ElasticsearchPersistentEntity;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.elasticsearch.core.query.SearchQuery;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.search.IsSearchEnabled;
import ru.ralvotec.abi.modules.search.elasticsearch.SearchableDocumentRepository;
import ru.ralvotec.abi.modules.search.extensions.SearchServerExtensions;
import ru.ralvotec.abi.modules.search.extensions.points.SearchQueryExtensionContext;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;
import ru.ralvotec.abi.modules.search.utils.HtmlUtils;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

@IsSearchEnabled
@Service
public class SearchService {

    private final ElasticsearchTemplate elasticsearchTemplate;

    private final ServerSecurityService securityService;

    private final Extensions extensions;
    private final SearchableDocumentRepository searchableDocumentRepo;

    //returns <type, provider>
    private Map<String, DocumentsProvider> documentsProviders = new HashMap<>();

    /**
     * searchByQuery uses this and indexType to restrict every query to that index and type.
     */
    private String indexName;
    private String indexType;

    public SearchService(ElasticsearchTemplate elasticsearchTemplate, ElasticsearchConverter elasticsearchConverter,
            ServerSecurityService securityService, Extensions extensions, SearchableDocumentRepository searchableDocumentRepo) {
        this.elasticsearchTemplate = elasticsearchTemplate;
        this.securityService = securityService;
        this.extensions = extensions;
        this.searchableDocumentRepo = searchableDocumentRepo;

        // Reads the mapping once at construction, so index name and type stay fixed for the bean's
        // lifetime.
        ElasticsearchPersistentEntity<?> persistentEntity =
                elasticsearchConverter.getMappingContext().getPersistentEntity(SearchableDocument.class);
        this.indexName = persistentEntity.getIndexName();
        this.indexType = persistentEntity.getIndexType();
    }

    /**
     * Same as the five-argument form with no extension data; applyExtensions then passes an empty
     * map to the extensions.
     */
    public SearchResults searchByQuery(String query, int startIndex, int limit, List<String> types) {
        return searchByQuery(query, startIndex, limit, types, null);
    }

    /**
     * The page number is startIndex / limit by integer division, so limit must be non-zero. For
     * example, startIndex 45 with limit 20 asks for page 2, which holds hits 40 to 59, while the
     * returned offset still reports 45. The dis-max query scores a hit by its best sub-query: the
     * simple query string over both fields with boost 10, a phrase prefix on title with boost 3,
     * or a phrase prefix on content with boost 1. Filters narrow the hits without changing the
     * scores.
     */
    public SearchResults searchByQuery(String query, int startIndex, int limit, List<String> types, Map<String, String> data) {

        SearchQuery searchQuery = new NativeSearchQueryBuilder()
                .withIndices(indexName)
                .withTypes(indexType)
                .withQuery(disMaxQuery()
                        .add(simpleQueryStringQuery(query).field("title").field("content").boost(10))
                        .add(matchPhrasePrefixQuery("title", query).boost(3))
                        .add(matchPhrasePrefixQuery("content", query)))
                .withHighlightFields(createHighlightedField("title", 700), createHighlightedField("content", 700))
                .withFilter(buildFilters(query, types, data))
                .withPageable(new PageRequest(startIndex / limit, limit)).build();

        // The template passes the raw response to searchResponseToDto, so highlight fragments and
        // source fields are read there instead of by default entity mapping.
        AggregatedPage<SearchResultItem> page =
                elasticsearchTemplate.queryForPage(searchQuery, SearchResultItem.class, this::searchResponseToDto);

        SearchResults result = new SearchResults();
        result.setItems(page.getContent());
        // The total hit count is a long, and the cast keeps only the int range.
        result.setTotal((int) page.getTotalElements());
        result.setOffset(startIndex);

        return result;
    }

    /**
     * Looks up the stored document by the composite id type.id; for example, type news and id 5
     * give news.5. Returns true without deleting when no such document exists or no provider is
     * registered for the type. Otherwise the provider decides, and the document is deleted only
     * when the provider reports it as orphaned.
     */
    public boolean removeIfOrphan(String type, String id) {
        SearchableDocument document = searchableDocumentRepo.findById(type + "." + id).orElse(null);
        if (document == null) {
            return true;
        }
        DocumentsProvider provider = documentsProviders.get(type);
        if (provider == null) {
            return true;
        }

        boolean orphan = provider.isOrphan(document);
        if (orphan) {
            searchableDocumentRepo.delete(document);
        }
        return orphan;
    }

    /**
     * Uses the same type.id scheme as removeIfOrphan.
     */
    public void removeDocument(String type, String id) {
        searchableDocumentRepo.deleteById(type + "." + id);
    }

    /**
     * Spring skips this setter when no DocumentsProvider beans exist, which leaves the map empty.
     * Types are checked first, so a blank or repeated type fails with a readable message before
     * Collectors.toMap runs; toMap would reject duplicate keys with its own exception.
     */
    @Autowired(required = false)
    void setDocumentsProviders(List<DocumentsProvider> documentsProviders) {
        Preconditions.checkNotNull(documentsProviders);

        // Проверяем, что разные провайдеры используют разные типы
        this.documentsProviders.clear();
        Set<String> types = new HashSet<>();
        for (DocumentsProvider p : documentsProviders) {
            if (Strings.isNullOrEmpty(p.getType()))
                throw new IllegalArgumentException("Один из провайдеров документов содержит пустой идентификатор типа");
            if (!types.add(p.getType()))
                throw new IllegalArgumentException(
                        String.format("Провайдер с типом [%s] уже зарегистрирован", p.getType()));
        }

        this.documentsProviders = documentsProviders.stream().collect(Collectors.toMap(DocumentsProvider::getType, Function.identity()));
    }

    /**
     * Maps each hit to a SearchResultItem. The id comes from the hit, while externalId, type and
     * data come from the source via String.valueOf, so a missing source field becomes the text
     * null. Title and content come from extractHighlightedField, and content is then trimmed to
     * 700 characters. The cast to AggregatedPage<T> is unchecked because the items are
     * SearchResultItem; it matches only because searchByQuery passes SearchResultItem.class.
     */
    private <T> AggregatedPage<T> searchResponseToDto(SearchResponse response, Class<T> clazz, Pageable pageable) {
        List<SearchResultItem> items = new ArrayList<>();
        for (SearchHit searchHit : response.getHits()) {
            SearchResultItem resultEntry = new SearchResultItem();
            resultEntry.setId(searchHit.getId());
            resultEntry.setExternalId(String.valueOf(searchHit.getSourceAsMap().get("externalId")));
            resultEntry.setType(String.valueOf(searchHit.getSourceAsMap().get("type")));
            resultEntry.setData(String.valueOf(searchHit.getSourceAsMap().get("data")));

            String title = extractHighlightedField(searchHit, "title");
            resultEntry.setTitle(title);

            String content = extractHighlightedField(searchHit, "content");
            if (content != null) {
                content = content.substring(0, Math.min(700, content.length()));
            }
            resultEntry.setContent(content);

            items.add(resultEntry);
        }
        SearchResults result = new SearchResults();
        result.setItems(items);

        @SuppressWarnings("unchecked")
        AggregatedPage<T> page = (AggregatedPage<T>) new AggregatedPageImpl<>(items, pageable,
                response.getHits().getTotalHits());
        return page;
    }

    /**
     * Turns the brace markers set by createHighlightedField into em tags. This runs after HTML
     * stripping, so the tags are not removed.
     */
    private String applyHighlightHtml(String fieldContent) {
        return fieldContent.replaceAll("\\{highlight\\}", "<em>").replaceAll("\\{/highlight\\}", "</em>");
    }

    /**
     * Starts from the stored source value and, when Elasticsearch returned a highlight for the
     * field, replaces it with the first fragment only. The text is stripped to plain text before
     * the markers become em tags, because stripping removes tags but leaves the brace markers
     * intact. Null or empty text is returned as is.
     */
    private String extractHighlightedField(SearchHit searchHit, String fieldContent) {
        Function<HighlightField, String> fieldExtractor = field -> field.fragments()[0].toString();

        String text = Objects.toString(searchHit.getSourceAsMap().get(fieldContent), null);
        if (searchHit.getHighlightFields().containsKey(fieldContent)) {
            text = fieldExtractor.apply(searchHit.getHighlightFields().get(fieldContent));
        }
        if (!Strings.isNullOrEmpty(text)) {
            text = HtmlUtils.htmlToPlainText(text);
            text = applyHighlightHtml(text);
        }
        return text;
    }

    /**
     * Uses brace markers instead of HTML tags so highlights survive htmlToPlainText. The fragment
     * size is the requested length in characters, 700 at both call sites.
     */
    private HighlightBuilder.Field createHighlightedField(String fieldName, int fragmentSize) {
        final HighlightBuilder.Field field = new HighlightBuilder.Field(fieldName).fragmentSize(fragmentSize);
        field.preTags("{highlight}");
        field.postTags("{/highlight}");
        return field;
    }

    /**
     * Combines all conditions with must in one bool query. An empty type list means no type
     * restriction, and a null list throws NullPointerException. Unauthenticated callers see only
     * documents with publicAccessible true. Extensions run last and may add clauses to the same
     * builder.
     */
    private QueryBuilder buildFilters(String query, List<String> types, Map<String, String> data) {
        BoolQueryBuilder filters = boolQuery();

        if (!types.isEmpty()) {
            filters.must(termsQuery("type", types));
        }

        if (!securityService.isAuthenticated()) {
            filters.must(termQuery("publicAccessible", true));
        }

        applyExtensions(filters, query, types, data);

        return filters;
    }

    /**
     * Hands the shared filter builder to the search extension group together with the query text
     * and the extra data; null data is replaced by an empty map.
     */
    private void applyExtensions(final BoolQueryBuilder filters, String query, List<String> types, Map<String, String> data) {
        extensions.group(SearchServerExtensions.class)
                .extendQuery(new SearchQueryExtensionContext(query, (data != null ? data : Collections.emptyMap()), filters));
    }

}
