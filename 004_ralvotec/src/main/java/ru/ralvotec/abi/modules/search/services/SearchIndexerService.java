/*
 * Loads documents from the registered DocumentsProviders and saves them into the search index in
 * batches, recording for each type when its load began. index() guards a run with the monitor and
 * an AtomicBoolean. doIndexing builds a context from all saved states and calls the hooks around
 * each provider's pages in list order. It then saves each provider's state in its own transaction.
 */
package ru.ralvotec.abi.modules.search.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.modules.search.IsSearchEnabled;
import ru.ralvotec.abi.modules.search.SearchConfigurationProperties;
import ru.ralvotec.abi.modules.search.dao.DocumentsProviderStateRepository;
import ru.ralvotec.abi.modules.search.elasticsearch.SearchableDocumentRepository;
import ru.ralvotec.abi.modules.search.model.DocumentsProviderStateEntity;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;

@IsSearchEnabled
@Service
class SearchIndexerService {

  private static final Logger log = LoggerFactory.getLogger(SearchIndexerService.class);

  private final SearchConfigurationProperties properties;

  private final List<DocumentsProvider> documentsProviders = new ArrayList<>();

  private final AtomicBoolean indexing = new AtomicBoolean();

  private final SearchableDocumentRepository documentsRepo;
  private final DocumentsProviderStateRepository providersStateRepo;

  private final TransactionTemplate tx;

  /**
   * loadBatchSize is the page size asked of getDocuments; indexBatchSize is both the buffer flush
   * threshold and the chunk size for saveAll.
   */
  private int loadBatchSize = 1000;
  private int indexBatchSize = 1000;

  SearchIndexerService(SearchConfigurationProperties properties, //
      SearchableDocumentRepository documentsRepo, //
      DocumentsProviderStateRepository providersStateRepo, //
      TransactionTemplate tx) {
    this.properties = properties;
    this.documentsRepo = documentsRepo;
    this.providersStateRepo = providersStateRepo;
    this.tx = tx;
  }

  /**
   * Returns false when indexing is disabled or a run is already active, and true once doIndexing
   * completes; an exception from doIndexing propagates after the flag is reset.
   */
  public synchronized boolean index() {
    if (!properties.isIndexEnabled()) {
      log.debug("Indexing is disabled. Exit");
      return false;
    }
    // Only one thread may index at a time: another thread waits for this object's lock, which the
    // startup rebuild holds too; a nested call from the indexing thread returns false right away.
    if (!indexing.compareAndSet(false, true)) {
      log.debug("Indexing is already started in another thread. Exit");
      return false;
    }
    try {
      doIndexing();
    } finally {
      indexing.set(false);
    }
    return true;
  }

  public int getLoadBatchSize() {
    return loadBatchSize;
  }

  public void setLoadBatchSize(int loadBatchSize) {
    Preconditions.checkArgument(indexBatchSize > 0, "Размер пакета загрузки документов должен быть больше 0");
    this.loadBatchSize = loadBatchSize;
  }

  public int getIndexBatchSize() {
    return indexBatchSize;
  }

  public void setIndexBatchSize(int indexBatchSize) {
    Preconditions.checkArgument(indexBatchSize > 0, "Размер пакета индексации документов должен быть больше 0");
    this.indexBatchSize = indexBatchSize;
  }

  /**
   * With required = false, Spring skips this setter when no provider bean exists, leaving the list
   * empty. The old list is cleared before validation, so a null, empty or repeated type, such as
   * two providers of type "doc", throws and leaves no providers registered.
   */
  @Autowired(required = false)
  public void setDocumentsProviders(List<DocumentsProvider> documentsProviders) {
    Preconditions.checkNotNull(documentsProviders);
    this.documentsProviders.clear();
    Set<String> types = new HashSet<>();
    for (DocumentsProvider provider : documentsProviders) {
      if (Strings.isNullOrEmpty(provider.getType())) throw new IllegalArgumentException("Один из провайдеров документов содержит пустой идентификатор типа");
      if (!types.add(provider.getType())) throw new IllegalArgumentException(String.format("Провайдер с типом [%s] уже зарегистрирован", provider.getType()));
    }
    this.documentsProviders.addAll(documentsProviders);
  }

  private void doIndexing() {
    log.debug("Starting search indexing...");
    SearchIndexerContext context = createContext();
    documentsProviders.forEach(p -> p.beforeIndexing(context));
    // One buffer serves all providers, but it is flushed at the end of each provider, so a saved
    // batch never mixes types.
    List<SearchableDocument> toIndex = new ArrayList<SearchableDocument>();
    for (DocumentsProvider provider : documentsProviders) {
      int startIndex = 0;
      DocumentsProviderStateEntity state = context.getState(provider.getType());
      // A type never indexed before, or one whose state was cleared at startup, gets a new state
      // that joins the context and is saved after its load.
      if (state == null) {
        state = new DocumentsProviderStateEntity();
        state.setType(provider.getType());
        context.addState(state);
      }
      provider.beforeRequestingDocuments(context);
      // Taken before the first page is requested, so lastIndexed marks when this type's load
      // began, not when it ended.
      Date lastIndexed = new Date();
      List<SearchableDocument> documents = Collections.emptyList();
      do {
        documents = provider.getDocuments(context, startIndex, loadBatchSize);
        log.debug("Loaded next [{}] documents of type [{}]", documents.size(), provider.getType());
        toIndex.addAll(documents);
        if (toIndex.size() >= indexBatchSize) {
          saveDocuments(toIndex);
          toIndex.clear();
        }
        // A full page means more may follow. With loadBatchSize 1000 and pages of 1000, 1000 and
        // 300, requests go to offsets 0, 1000 and 2000, and the 300 ends the loop; a larger page,
        // say 1200, advances the offset by 1200.
        startIndex += Math.max(loadBatchSize, documents.size());
      } while (documents.size() >= loadBatchSize);
      if (!toIndex.isEmpty()) {
        saveDocuments(toIndex);
        toIndex.clear();
      }
      state.setLastIndexed(lastIndexed);
      afterDocumentsTypeIndexing(context, provider, state);
    }
    finishIndexing(context);
  }

  private void afterDocumentsTypeIndexing(SearchIndexerContext context, DocumentsProvider provider, DocumentsProviderStateEntity state) {
    // The after-hook and the state save share one transaction, so a runtime exception in the hook
    // keeps this type's state from being committed.
    tx.execute(t -> {
      provider.afterRequestingDocuments(context);
      return providersStateRepo.save(state);
    });
  }

  private void finishIndexing(SearchIndexerContext context) {
    documentsProviders.forEach(p -> p.afterIndexing(context));
    log.debug("Search indexing completed");
  }

  private void saveDocuments(List<SearchableDocument> documents) {
    log.debug("Saving documents into index...");
    // Splits the list into saveAll calls of at most indexBatchSize: with size 1000, 2500 buffered
    // documents go as 0–1000, 1000–2000 and 2000–2500.
    for (int idx = 0; idx < documents.size(); idx += indexBatchSize) {
      documentsRepo.saveAll(documents.subList(idx, Math.min(documents.size(), idx + indexBatchSize)));
    }
  }

  private SearchIndexerContext createContext() {
    List<DocumentsProviderStateEntity> states = providersStateRepo.findAll();
    SearchIndexerContext context = new SearchIndexerContext(states);
    context.setStarted(new Date());
    return context;
  }

}
