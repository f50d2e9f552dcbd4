/*
 * Gives the four indexing lifecycle hooks empty bodies, so a provider only has to supply its type,
 * its document pages and its orphan check.
 */
package ru.ralvotec.abi.modules.search.services;

public abstract class AbstractDocumentsProvider implements DocumentsProvider{

  @Override
  public void beforeIndexing(SearchIndexerContext context) {
  }

  @Override
  public void afterIndexing(SearchIndexerContext context) {
  }

  @Override
  public void beforeRequestingDocuments(SearchIndexerContext context) {
  }

  @Override
  public void afterRequestingDocuments(SearchIndexerContext context) {
  }

  
}
