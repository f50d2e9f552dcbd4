/*
 * REST client for audit notifications under stimate/audit. A GET lists the notifications, and a
 * POST deletes those whose ids are sent in the request body; each call returns a Future.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;

import ru.ralvotec.abi.gateway.project.model.StimateNotification;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("stimate/audit")
public interface AuditRest extends FutureRestService {

	/**
	 * GWT.create builds this proxy on the client only; on the server it is null.
	 */
	AuditRest $ = GWT.isClient() ? GWT.create(AuditRest.class) : null;
	
	@Get("notification")
	Future<List<StimateNotification>> getNotifications();
	
	@Post("notification/delete")
	Future<Void> deleteNotifications(@RequestBody List<String> ids);
	
}
