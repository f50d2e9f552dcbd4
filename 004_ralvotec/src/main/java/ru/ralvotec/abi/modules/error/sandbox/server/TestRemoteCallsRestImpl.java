/*
 * Serves a REST endpoint for testing remote calls. throwUnsupportedOperationException always
 * throws an UnsupportedOperationException whose message carries the current epoch milliseconds.
 * foo returns the HTTP session id of the injected request.
 */
package ru.ralvotec.abi.modules.error.sandbox.server;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.error.sandbox.client.TestRemoteCallsRest;
import ru.ralvotec.common.gwt.shared.future.Future;

@RestController
public class TestRemoteCallsRestImpl implements TestRemoteCallsRest {
	
	@Autowired
	private HttpServletRequest request;
	
	@Override
	public Future<Void> throwUnsupportedOperationException() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("(" + System.currentTimeMillis() + ") Test REST exception");
	}

	@Override
	public Future<String> foo() {
		// The no-argument getSession() creates a session when none exists, so each call yields an
		// id.
		return Future.of(request.getSession().getId());
	}

}
