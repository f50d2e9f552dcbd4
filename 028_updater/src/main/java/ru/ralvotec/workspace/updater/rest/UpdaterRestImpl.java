/*
 * Server side of the updater REST contract; it answers the status request from the updater
 * service.
 */
package ru.ralvotec.workspace.updater.rest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.workspace.updater.model.UpdaterStatus;
import ru.ralvotec.workspace.updater.services.UpdaterService;

@RestController
class UpdaterRestImpl implements UpdaterRest {
	
	@Autowired
	private UpdaterService updaterService;

	@Override
	public Future<UpdaterStatus> getStatus() {
		// Returns the status the service last stored, without running a new check.
		return Future.of(updaterService.getStatus());
	}

}
