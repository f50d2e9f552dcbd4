package ru.ralvotec.abi.modules.search.services;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.search.IsSearchEnabled;

@IsSearchEnabled
@Service
class SearchIndexerTasks {
  
  private final SearchIndexerService indexerService;
  
  SearchIndexerTasks(SearchIndexerService indexerService) {
    this.indexerService = indexerService;
  }

  /**
   * Properties are in seconds (default 2 to start, 30 between runs) and are multiplied by 1000 for
   * milliseconds. The delay counts from the end of the previous run.
   */
  @Scheduled(initialDelayString = "#{${workspace.search.update-index-initial-delay:2} * 1000}", //
      fixedDelayString = "#{${workspace.search.update-index-fixed-delay:30} * 1000}")
  public void reindex() {
    // The result is ignored; a run skipped because indexing is disabled simply waits for the next
    // tick, and one that finds another run (the startup rebuild) going waits for it to end.
    indexerService.index();
  }

}
