/*
 * Implements the VCS settings REST interface for the current user's configuration. Each call
 * builds a VCSService.Context from the authenticated user's name and the configuration key held in
 * the security context's attributes. It then delegates to VCSService or ConfigVCSService and wraps
 * the result with Future.of.
 */
package ru.ralvotec.abi.modules.stimate.config.rest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.config.dto.RepositoryState;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.dto.UpdateConfigResult;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rest.StimateSettingsRest;
import ru.ralvotec.abi.modules.stimate.config.service.ConfigVCSService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class StimateSettingsRestController implements StimateSettingsRest {

	@Autowired
	private VCSService vcsService;
	
	@Autowired
	private ServerSecurityService securityService;

	@Autowired
	private ConfigVCSService configVCSService;

	@Override
	public Future<RepositoryState> getRepositoryState() {
		RepositoryState repositoryState;
		try {
			// Any exception from the service is swallowed and answered with a default-constructed
			// RepositoryState rather than an error.
			repositoryState = vcsService.getRepositoryState(getCurrentVCSContext());
		} catch (Exception e) {
			repositoryState = new RepositoryState();
		}
		return Future.of(repositoryState);
	}

	@Override
	public Future<RepositoryState> initRepository(String repository) {
		// The order matters: the initial commit runs after the repository is created, and the
		// state is read afterwards so it reflects both steps; each step builds a fresh context.
		vcsService.initRepository(getCurrentVCSContext(), repository);
		configVCSService.initialCommit(getCurrentVCSContext());
		return this.getRepositoryState();
	}

	@Override
	public Future<UpdateConfigResult> updateConfigFromRevision(
			RevisionDto revison) {
		// Unlike getRepositoryState, exceptions from the update are not caught here and propagate
		// to the caller.
		return Future.of(configVCSService.updateConfigurationFromRevision(getCurrentVCSContext(), revison));
	}
	
	private VCSService.Context getCurrentVCSContext(){
		return new VCSService.Context(getCurrentUserName(), getCurrentConfig());
	}
	
	private String getCurrentUserName() {
		WorkspaceUserDetails userDetails = securityService.getAuthnDetails().getUserDetails();
		return userDetails.getName();
	}

	/**
	 * The configuration key is assembled from the "stimate.configId" and "stimate.configName"
	 * attributes of the security context's details.
	 */
	private StimateConfigKey getCurrentConfig() {
		WorkspaceUserDetails details = securityService.getSecurityContext().getDetails();
		return StimateConfigKey.of(details.getAttribute("stimate.configId"), details.getAttribute("stimate.configName"));
	}
	
	
	

}
