/*
 * Exposes project data over REST by delegating to ProjectGateway. Each result is wrapped with
 * Future.of, so it is computed synchronously before the method returns.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.project.ProjectGateway;
import ru.ralvotec.abi.gateway.project.model.StimatePingResponse;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.ProjectInfoDto;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.ProjectRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class ProjectRestImpl implements ProjectRest {
	
	private ProjectGateway gateway;
	
	@Autowired
	public ProjectRestImpl(ProjectGateway gateway) {
		this.gateway = gateway;
	}

	@Override
	public Future<List<Section>> getSections() {
		return Future.of(gateway.getSections());
	}

	@Override
	public Future<ProjectInfoDto> getProjectInfo() {
		ProjectInfoDto result = new ProjectInfoDto();
		result.setStimateVersion(gateway.getVersion());
		// The session id comes from StimateSessionManager, not from the gateway, so this call
		// needs a Stimate session to be available.
		result.setStimateSessionId(StimateSessionManager.getStimateSession().getId());
		return Future.of(result);
	}

	@Override
	public Future<StimatePingResponse> ping() {
		return Future.of(gateway.ping());
	}

}
