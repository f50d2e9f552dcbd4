/*
 * Declares the HTTP contract under stimate/dbview for reading and saving a Script, fetching table
 * metadata for a script and listing connection names, each answered as a Future. The server
 * implements it, and GWT client code uses it as a proxy.
 */
package ru.ralvotec.abi.modules.stimate.dbview.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.dbview.model.Script;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Put;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("stimate/dbview")
public interface DBViewRest extends FutureRestService {

  /**
   * Client proxy built by GWT.create. Outside client code GWT.isClient() is false, so this field
   * is null and must not be called on the server.
   */
  DBViewRest $ = GWT.isClient() ? GWT.create(DBViewRest.class) : null;

  @Get(value = "script/{scriptId}")
  Future<Script> getScript(@PathVariable String scriptId);

  @Put(value = "script")
  Future<Script> saveScript(@RequestBody Script script);

  @Get(value = "tableMetadata/{scriptId}")
  Future<SimpleTableMetadata> getTableMetadata(@PathVariable String scriptId);

  @Get("connections")
  Future<List<String>> getConnections();
}
