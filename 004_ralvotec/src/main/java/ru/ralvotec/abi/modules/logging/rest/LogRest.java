/*
 * Declares the log REST API under /log, called from GWT client code through futures. Every method
 * needs the read permission, and the two index-management calls also need the managing permission.
 */
package ru.ralvotec.abi.modules.logging.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.modules.logging.gwt.client.ServerLogModel;
import ru.ralvotec.abi.modules.logging.gwt.client.model.IndexMetadata;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("/log")
@RequiresPermissions("serverLogView:r")
public interface LogRest extends FutureRestService{

    /**
     * A generated proxy exists only in compiled JavaScript; anywhere else, such as on the server,
     * the field is null.
     */
    LogRest $ = GWT.isScript() ? GWT.create(LogRest.class) : null;

    @Post
    Future<LogResponse> getLog(@RequestBody LogRequest request);

    @Post("context")
    Future<LogResponse> getLogContext(@RequestBody LogContextRequest request);

    @Get("entries/{id}")
    Future<ServerLogModel> getDetails(@PathVariable String id);
    
    @Get("oldIndexes")
    @RequiresPermissions("serverLogView:managing")
    Future<List<IndexMetadata>> getOldIndexes();
    
    /**
     * The implementation deletes only names starting with inactive-logs and rejects a list with
     * none.
     */
    @Post("removeOldIndex")
    @RequiresPermissions("serverLogView:managing")
    Future<Boolean> removeOldIndex(@RequestBody List<String> names);

}
