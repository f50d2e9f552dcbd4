package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async part of the {@link ErrorsRpc} interface.
 */
public interface ErrorsRpcAsync {

  void deobfuscate(ErrorDeobfuscationRequest request, AsyncCallback<SerializableThrowable> callback);
}
