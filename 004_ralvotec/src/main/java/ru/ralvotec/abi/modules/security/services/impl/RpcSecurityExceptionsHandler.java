/*
 * Converts Spring Security access-denied and insufficient-authentication exceptions raised during
 * RPC handling into the module's own AccessDeniedException, passing on only the message. Any other
 * throwable is returned unchanged, and accept reports which throwables handle would convert.
 */
package ru.ralvotec.abi.modules.security.services.impl;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.RpcExceptionHandler;

@Service
public class RpcSecurityExceptionsHandler implements RpcExceptionHandler {

	@Override
	public Throwable handle(Throwable t) {
		if(t instanceof org.springframework.security.access.AccessDeniedException) {
			// Only the message is passed to the new exception; the original throwable is not
			// handed over.
			return new ru.ralvotec.abi.modules.security.authz.AccessDeniedException(t.getMessage());
		}
		if(t instanceof InsufficientAuthenticationException) {
			// Insufficient authentication is reported to the client as the same access-denied
			// type.
			return new ru.ralvotec.abi.modules.security.authz.AccessDeniedException(t.getMessage());
		}
		// Unmatched throwables come back as the same instance.
		return t;
	}

	/**
	 * AccessDeniedException and InsufficientAuthenticationException are accepted, matching the
	 * branches in handle.
	 */
	@Override
	public boolean accept(Throwable t) {
		return t instanceof org.springframework.security.access.AccessDeniedException
				|| t instanceof InsufficientAuthenticationException;
	}

}
