/*
 * Client-side REST proxy for the settings endpoints under dao/stimate/settings, every one
 * requiring stimate.settings:r. Calls return Futures: read the repository state, set the
 * repository, and update configuration from a revision.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rest;

import com.google.gwt.core.shared.GWT;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.stimate.config.dto.RepositoryState;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.dto.UpdateConfigResult;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("dao/stimate/settings")
@RequiresPermissions("stimate.settings:r")
public interface StimateSettingsRest extends FutureRestService {
	/**
	 * Shared proxy created by GWT.create only in client code; on the server it is null.
	 */
	StimateSettingsRest $ = GWT.isClient() ? GWT.create(StimateSettingsRest.class) : null;

	@Get("repositoryState")
	Future<RepositoryState> getRepositoryState();

	/**
	 * Sends the repository as a request parameter on a GET and returns the resulting repository
	 * state.
	 */
	@Get("setRepository")
	Future<RepositoryState> initRepository(@RequestParam String repository);

	@Post("updateConfig")
	Future<UpdateConfigResult> updateConfigFromRevision(@RequestBody RevisionDto revision);
}
