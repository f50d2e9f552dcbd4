/*
 * Server side of SearchRest: each endpoint hands its arguments to the lazily injected
 * SearchService and wraps the result in a Future; the service call runs synchronously, before
 * Future.of is reached.
 */
package ru.ralvotec.abi.modules.search.rest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.search.IsSearchEnabled;
import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.abi.modules.search.services.SearchService;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
@IsSearchEnabled
class SearchRestImpl implements SearchRest
{

  @Lazy
  @Autowired
  private SearchService searchService;
  
  @Override
  public Future<SearchResults> searchByQuery(SearchRequestDTO request)
  {
    return Future.of(searchService.searchByQuery(request.getQuery(), //
        request.getStartIndex(), //
        request.getLimit(), //
        request.getTypes(), //
        request.getData()));
  }

  @Override
  public Future<Boolean> isOrphan(String type, String id)
  {
    return Future.of(searchService.removeIfOrphan(type, id));
  }



}
