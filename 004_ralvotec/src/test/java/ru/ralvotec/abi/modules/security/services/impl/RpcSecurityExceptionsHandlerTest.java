/*
 * Sends an InsufficientAuthenticationException through an RPC exception chain holding only
 * RpcSecurityExceptionsHandler and checks that it comes out as AccessDeniedException with the same
 * message.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.InsufficientAuthenticationException;

import ru.ralvotec.abi.common.gwt.server.rpc.RpcExceptionHandlersChain;
import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;

class RpcSecurityExceptionsHandlerTest {

  /** An RPC call refused for want of authentication reaches the client as the module's access-denied exception. */
  @Test
  void insufficientAuthenticationBecomesAccessDenied() {
    RpcExceptionHandlersChain chain = new RpcExceptionHandlersChain(
        Collections.singletonList(new RpcSecurityExceptionsHandler()));

    Throwable handled = chain.handle(new InsufficientAuthenticationException("Вход не выполнен"));

    // The class name of the handled throwable is the failure message.
    assertTrue(handled instanceof AccessDeniedException, handled.getClass().getName());
    assertEquals("Вход не выполнен", handled.getMessage());
  }
}
