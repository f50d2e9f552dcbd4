package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The RPC interface for errors related functionality.
 */
@RemoteServiceRelativePath("Errors.rpc")
public interface ErrorsRpc extends RemoteService {

  /**
   * This is null outside client code, so it must only be used in the browser.
   */
  public static final ErrorsRpcAsync Async = GWT.isClient() ? GWT.create(ErrorsRpc.class) : null;

  /**
   * De-obfuscates a compiled client-side exception.
   */
  SerializableThrowable deobfuscate(ErrorDeobfuscationRequest request);
}
