package ru.ralvotec.abi.modules.error.sandbox.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * Тестовый сервис GWT-RPC для проверки передачи ошибок и сессии клиенту.
 */
@RemoteServiceRelativePath("TestRemoteCallsRpc.rpc")
public interface TestRemoteCallsRpc extends RemoteService {

	void throwUnsupportedOperationException() throws UnsupportedOperationException;

	void throwUnspecifiedException();

	String foo();
}
