package ru.ralvotec.abi.modules.search.elasticsearch;

import org.springframework.data.elasticsearch.repository.ElasticsearchCrudRepository;

import ru.ralvotec.abi.modules.search.model.SearchableDocument;

/** Document properties index. */
public interface SearchableDocumentRepository extends ElasticsearchCrudRepository<SearchableDocument, String> {
}
