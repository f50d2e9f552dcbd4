/*
 * Checks the order in which a scheduled indexing run and the startup rebuild touch the provider
 * state repository when they overlap. The provider's getDocuments holds the scheduled run with two
 * latches: it signals once it is inside and waits to be released. While it waits, the startup
 * thread is started and given up to a second. Then the run is released, both threads are joined,
 * and an InOrder check requires save, deleteAll, save.
 */
package ru.ralvotec.abi.modules.search.services;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.data.elasticsearch.core.ElasticsearchTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import ru.ralvotec.abi.modules.search.SearchConfigurationProperties;
import ru.ralvotec.abi.modules.search.dao.DocumentsProviderStateRepository;
import ru.ralvotec.abi.modules.search.elasticsearch.SearchableDocumentRepository;
import ru.ralvotec.abi.modules.search.model.SearchableDocument;

class SearchIndexBootstrapperTest {

  /**
   * The startup rebuild (reindex-on-startup) while a scheduled run is still indexing: the rebuild clears the states
   * after that run has saved its own and then indexes everything again.
   */
  @Test
  void rebuildDuringScheduledRunIndexesAfterIt() throws Exception {
    SearchConfigurationProperties properties = new SearchConfigurationProperties();
    properties.setReindexOnStartup(true);
    DocumentsProviderStateRepository stateRepo = mock(DocumentsProviderStateRepository.class);
    // With no stored states the indexer starts from scratch for the one provider.
    when(stateRepo.findAll()).thenReturn(Collections.emptyList());
    // The transaction manager is a mock, so callbacks run but no real transaction is opened.
    TransactionTemplate tx = new TransactionTemplate(mock(PlatformTransactionManager.class));
    SearchIndexerService indexer = new SearchIndexerService(properties, mock(SearchableDocumentRepository.class),
        stateRepo, tx);
    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch goOn = new CountDownLatch(1);
    DocumentsProvider provider = mock(DocumentsProvider.class);
    when(provider.getType()).thenReturn("wiki");
    // Counts down loading, then blocks for at most 10 s until goOn opens, keeping the scheduled
    // run mid-indexing.
    when(provider.getDocuments(any(), anyInt(), anyInt())).thenAnswer(invocation -> {
      loading.countDown();
      goOn.await(10, TimeUnit.SECONDS);
      return Collections.singletonList(new SearchableDocument("1", "wiki"));
    });
    indexer.setDocumentsProviders(Collections.singletonList(provider));
    SearchIndexBootstrapper bootstrapper = new SearchIndexBootstrapper(indexer, properties,
        mock(ElasticsearchTemplate.class), stateRepo, tx);

    Thread scheduled = new Thread(indexer::index);
    scheduled.start();
    // Proceeds only once the scheduled run is inside getDocuments, so the rebuild starts while
    // that run is still busy.
    loading.await(10, TimeUnit.SECONDS);
    Thread startup = new Thread(() -> bootstrapper.onApplicationEvent(null));
    startup.start();
    // If the rebuild blocks on the running index, join returns after one second and the test
    // releases the run anyway.
    startup.join(1000);
    goOn.countDown();
    scheduled.join(10000);
    startup.join(10000);

    // A rebuild that cleared the states before the scheduled run saved its own would give
    // deleteAll first and fail this order.
    InOrder order = inOrder(stateRepo);
    order.verify(stateRepo).save(any());
    order.verify(stateRepo).deleteAll();
    order.verify(stateRepo).save(any());
  }
}
