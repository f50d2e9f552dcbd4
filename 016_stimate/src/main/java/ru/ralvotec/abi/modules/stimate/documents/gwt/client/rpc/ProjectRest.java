/*
 * REST client contract under "stimate/project" with three GET calls, each returning a Future: the
 * list of sections, a ProjectInfoDto with version and session id, and a ping response. $ holds the
 * GWT-generated client in the browser and null elsewhere.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import javax.ws.rs.GET;

import org.springframework.web.bind.annotation.RequestMapping;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.project.model.StimatePingResponse;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("stimate/project")
public interface ProjectRest extends FutureRestService {

    /**
     * GWT.create is unavailable outside the client, so server code sees null here.
     */
    public static final ProjectRest $ = GWT.isClient() ? GWT.create(ProjectRest.class) : null;

    @GET
    @RequestMapping("sections")
    Future<List<Section>> getSections();

    @GET
    @RequestMapping("info")
    Future<ProjectInfoDto> getProjectInfo();


    @GET
    @RequestMapping("ping")
    Future<StimatePingResponse> ping();
}
