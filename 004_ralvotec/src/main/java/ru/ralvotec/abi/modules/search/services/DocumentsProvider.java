/*
 * Contract for a SearchIndexerService run: beforeIndexing on every provider, then per provider
 * beforeRequestingDocuments, the getDocuments pages and afterRequestingDocuments inside the
 * state-saving transaction, and finally afterIndexing on every provider.
 */
package ru.ralvotec.abi.modules.search.services;

import java.util.List;

import ru.ralvotec.abi.modules.search.model.SearchableDocument;

public interface DocumentsProvider {
  
  public String getType();
  
  public List<SearchableDocument> getDocuments(SearchIndexerContext ctx, int startIndex, int size);

  public void beforeIndexing(SearchIndexerContext ctx);
  
  public void afterIndexing(SearchIndexerContext ctx);
  
  public void beforeRequestingDocuments(SearchIndexerContext ctx);
  
  public void afterRequestingDocuments(SearchIndexerContext ctx);
    
  public boolean isOrphan(SearchableDocument document);

}
