/*
 * Search REST contract shared by server and GWT client: a POST runs a query given as a
 * SearchRequestDTO, and GET "orphan" answers a Boolean for a type and id.
 */
package ru.ralvotec.abi.modules.search.rest;

import com.google.gwt.core.shared.GWT;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.modules.search.model.SearchResults;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("search")
public interface SearchRest extends FutureRestService {

  /**
   * Holds the GWT-created proxy only on the client; on the server GWT.isClient() is false, so it
   * is null.
   */
  static final SearchRest $ = GWT.isClient() ? GWT.create(SearchRest.class) : null;

  @Post
  Future<SearchResults> searchByQuery(@RequestBody SearchRequestDTO request);

  @Get("orphan")
  Future<Boolean> isOrphan(@RequestParam String type, @RequestParam String id);

}
