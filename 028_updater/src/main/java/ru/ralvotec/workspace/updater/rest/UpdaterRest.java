/*
 * Defines the REST contract for reading the updater's status, served by a GET on "status" under
 * the "updater" mapping.
 */
package ru.ralvotec.workspace.updater.rest;

import com.google.gwt.core.shared.GWT;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.gwt.client.FutureRestService;
import ru.ralvotec.workspace.updater.model.UpdaterStatus;

@ApiRequestMapping("updater")
public interface UpdaterRest extends FutureRestService {
	/**
	 * The proxy is built only in GWT client code; everywhere else this constant is null.
	 */
	UpdaterRest $ = (GWT.isClient() ? GWT.create(UpdaterRest.class) : null);
	
	@Get("status")
	Future<UpdaterStatus> getStatus();
}
