/*
 * Runs the search endpoint against a real SearchService whose only outside dependency, the
 * Elasticsearch template, is a mock that answers every page query with one hit. The request is
 * read from JSON holding just the query text, as the client sends it. The test checks the returned
 * total and title. It then captures the SearchQuery the service built to check the page size and
 * that the bool filter carries no must clause.
 */
package ru.ralvotec.abi.modules.search.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.SearchResultMapper;
import org.springframework.data.elasticsearch.core.aggregation.impl.AggregatedPageImpl;
import org.springframework.data.elasticsearch.core.convert.MappingElasticsearchConverter;
import org.springframework.data.elasticsearch.core.mapping.SimpleElasticsearchMappingContext;
import org.springframework.data.elasticsearch.core.query.SearchQuery;
import org.springframework.test.util.ReflectionTestUtils;

import ru.ralvotec.abi.modules.search.extensions.SearchServerExtensions;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.abi.modules.search.services.SearchService;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.workspace.extensions.Extensions;

class SearchRestImplTest {

  /** The search box sends only the query: documents of every type are searched, on its first page of 10. */
  @Test
  void searchBoxQueryFindsDocumentsOfAnyType() throws Exception {
    ElasticsearchTemplate template = mock(ElasticsearchTemplate.class);
    SearchResultItem item = new SearchResultItem();
    item.setTitle("Введение");
    // Any SearchQuery gets a single-item page with total 1, so the total and title checks read
    // back exactly this item.
    when(template.queryForPage(any(SearchQuery.class), eq(SearchResultItem.class), any(SearchResultMapper.class)))
        .thenReturn(new AggregatedPageImpl<>(Collections.singletonList(item), PageRequest.of(0, 10), 1));
    ServerSecurityService security = mock(ServerSecurityService.class);
    when(security.isAuthenticated()).thenReturn(true);
    Extensions extensions = mock(Extensions.class);
    when(extensions.group(SearchServerExtensions.class)).thenReturn(mock(SearchServerExtensions.class));
    SearchRestImpl rest = new SearchRestImpl();
    // SearchRestImpl is made with new, not by Spring, so its searchService field is filled by
    // reflection; the service's last constructor argument is passed as null.
    ReflectionTestUtils.setField(rest, "searchService", new SearchService(template,
        new MappingElasticsearchConverter(new SimpleElasticsearchMappingContext()), security, extensions, null));

    // Only query is present in the JSON, so every other request field keeps whatever Jackson and
    // the DTO's defaults give it.
    SearchRequestDTO request = new ObjectMapper().readValue("{\"query\":\"введение\"}", SearchRequestDTO.class);
    SearchResults results = rest.searchByQuery(request).get();

    assertEquals(1, results.getTotal());
    assertEquals("Введение", results.getItems().get(0).getTitle());
    // The captor recovers the SearchQuery the service built, and the verify also requires exactly
    // one call to queryForPage.
    ArgumentCaptor<SearchQuery> query = ArgumentCaptor.forClass(SearchQuery.class);
    verify(template).queryForPage(query.capture(), eq(SearchResultItem.class), any(SearchResultMapper.class));
    // The request named no page, so this size of 10 is the one the service chose.
    assertEquals(10, query.getValue().getPageable().getPageSize());
    // The cast assumes the service's filter is a bool query; an empty must list means no clause
    // narrows the hits, and the filter text is the failure message.
    assertTrue(((BoolQueryBuilder) query.getValue().getFilter()).must().isEmpty(), query.getValue().getFilter().toString());
  }
}
