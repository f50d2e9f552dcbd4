/*
 * Declares the recycle-bin REST contract under "stimate/recycle": reading metadata for one
 * recycled record, and restoring a list of record ids within a section, both returning Future
 * results.
 */
package ru.ralvotec.abi.modules.stimate.recycle.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("stimate/recycle")
public interface RecycleRest extends FutureRestService {

    /**
     * GWT.create builds a client-side proxy; on the server the field is null and the controller
     * implements the interface instead.
     */
    RecycleRest $ = GWT.isClient() ? GWT.create(RecycleRest.class) : null;

    @Get("metadata/{sectionId}/{recycleRecordId}")
    Future<RecycleMetadata> getRecycleMetadata(@PathVariable String sectionId, @PathVariable String recycleRecordId);

    /**
     * Record ids travel in the request body and the section in the path.
     */
    @Post("restore/{sectionId}")
    Future<Void> restoreRecords(@PathVariable String sectionId, @RequestBody List<String> recordIds);
}
