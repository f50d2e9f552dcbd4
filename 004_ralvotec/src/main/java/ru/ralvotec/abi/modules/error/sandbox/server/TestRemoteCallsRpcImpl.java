/*
 * Implements the RPC test interface with two calls that fail on purpose and one that returns a
 * value. The failures are an UnsupportedOperationException stamped with the current time and a
 * custom runtime exception with no message. foo returns the id of the thread-local session.
 */
package ru.ralvotec.abi.modules.error.sandbox.server;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.spring.RemoteServiceUtil;
import ru.ralvotec.abi.modules.error.sandbox.client.TestRemoteCallsRpc;
import ru.ralvotec.common.concurrency.Threads;

@Service
public class TestRemoteCallsRpcImpl implements TestRemoteCallsRpc {
	
	public static class TestErrorsRpcUnspecifiedException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;
		
	}

	@Override
	public void throwUnsupportedOperationException() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("[" + System.currentTimeMillis() + "] Test erros");
	}
	
	@Override
	public void throwUnspecifiedException() {
		throw new TestErrorsRpcUnspecifiedException();
	}

	@Override
	public String foo() {
		// Sleeps 0 to just under 500 ms. For example, Math.random() of 0.37 gives a 185 ms delay
		// after the cast to long.
		Threads.sleep((long) (500 * Math.random()));
		return RemoteServiceUtil.getThreadLocalSession().getId();
	}

}
