/*
 * GWT REST client for a sandbox endpoint with two GET calls returning futures: one declaring
 * UnsupportedOperationException and one returning a string.
 */
package ru.ralvotec.abi.modules.error.sandbox.client;

import com.google.gwt.core.client.GWT;

import javax.ws.rs.GET;

import org.springframework.web.bind.annotation.RequestMapping;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.gwt.client.FutureRestService;

/**
 * Тестовый REST-сервис для проверки передачи ошибок и сессии клиенту.
 */
@ApiRequestMapping("sandbox/rest/remoteCalls")
public interface TestRemoteCallsRest extends FutureRestService {

	/**
	 * Created only in client code; on the server this field is null.
	 */
	TestRemoteCallsRest $ = GWT.isClient() ? GWT.create(TestRemoteCallsRest.class) : null;

	@GET
	@RequestMapping("throwUnsupportedOperationException")
	Future<Void> throwUnsupportedOperationException() throws UnsupportedOperationException;

	@GET
	@RequestMapping("foo")
	Future<String> foo();
}
