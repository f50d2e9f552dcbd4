/*
 * Rebuilds the search index from scratch once the application is ready, when both
 * reindex-on-startup and indexing are enabled. It drops and recreates the Elasticsearch index for
 * SearchableDocument, puts its mapping and refreshes it. It then deletes every stored provider
 * state in a transaction and runs the indexer, so each provider starts that run with no saved
 * state.
 */
package ru.ralvotec.abi.modules.search.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.modules.search.IsSearchEnabled;
import ru.ralvotec.abi.modules.search.SearchConfigurationProperties;
import ru.ralvotec.abi.modules.search.dao.DocumentsProviderStateRepository;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;

@IsSearchEnabled
@Component
class SearchIndexBootstrapper implements ApplicationListener<ApplicationReadyEvent> {

  private static final Logger log = LoggerFactory.getLogger(SearchIndexBootstrapper.class);

  private SearchIndexerService indexer;
  private SearchConfigurationProperties properties;
  private ElasticsearchTemplate elasticsearchTemplate;
  private DocumentsProviderStateRepository stateRepo;
  private TransactionTemplate tx;
  
  SearchIndexBootstrapper(SearchIndexerService indexer, //
      SearchConfigurationProperties properties, //
      ElasticsearchTemplate elasticsearchTemplate, //
      DocumentsProviderStateRepository stateRepo, //
      TransactionTemplate tx) {
	this.indexer = indexer;
	this.properties = properties;
	this.elasticsearchTemplate = elasticsearchTemplate;
	this.stateRepo = stateRepo;
	this.tx = tx;
  }

  @Override
  public void onApplicationEvent(final ApplicationReadyEvent event) {
    // Both flags are needed: with indexing disabled, index() would return false after the index
    // had already been dropped.
    if (properties.isReindexOnStartup() && properties.isIndexEnabled()) {
      log.debug("Recreating search index on application's startup ");
      // The indexer's lock is held from the drop to the end of the run, so a scheduled run waits
      // for the rebuild, or the rebuild for it, and none indexes with states the other drops.
      synchronized (indexer) {
        elasticsearchTemplate.deleteIndex(SearchableDocument.class);
        elasticsearchTemplate.createIndex(SearchableDocument.class);
        elasticsearchTemplate.putMapping(SearchableDocument.class);
        elasticsearchTemplate.refresh(SearchableDocument.class);
        // The states are cleared through TransactionTemplate, so the deleteAll commits before
        // indexing starts. index() then runs on this thread and re-enters the monitor this thread
        // already holds, since Java locks are reentrant; its indexing flag is still false.
        tx.execute(t -> {
          stateRepo.deleteAll(); // NOSONAR
          return null;
        });
        indexer.index();
      }
    }
  }
}
