/*
 * Spring service implementing the sandbox RPC. Three methods just echo their message, so whether a
 * call succeeds depends only on the method-security annotation on each. getUserDetails returns the
 * current principal as text.
 */
package ru.ralvotec.abi.modules.security.sandbox.server;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.security.sandbox.client.rpc.TestSecuritySanboxRpc;

@Service
public class TestSecuritySanboxRpcImpl implements TestSecuritySanboxRpc {

	@PreAuthorize("hasRole('USER')")
	@Override
	public String allowForUserRole(String msg) {
		return msg;
	}

	@PreAuthorize("hasRole('ADMIN')")
	@Override
	public String allowForAdminRole(String msg) {
		return msg;
	}

	/**
	 * The rule comes from this custom annotation rather than an inline expression.
	 */
	@TestPreAuthorizeMetaAnnotation
	@Override
	public String mustHaveSomePermission(String msg) {
		return msg;
	}

	@Override
	public String getUserDetails() {
		// Reads the Authentication bound to the current thread's security context; its principal's
		// toString is what the client alerts.
		Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		System.out.println("Principal: " + principal);
		return principal.toString();
	}

}
