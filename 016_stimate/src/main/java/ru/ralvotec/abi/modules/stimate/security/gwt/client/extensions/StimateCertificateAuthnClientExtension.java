/*
 * Handles certificate authentication checks on the client by delegating user validation to the
 * server.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtension;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;

public class StimateCertificateAuthnClientExtension implements CertificateAuthnExtension {
	@Override
	public void validateCertificateAuthn(WorkspaceUserDetails user, Consumer<ValidationResult> callback) {
		// Sends the user to the REST "validate" endpoint and, when the Future completes, passes
		// the returned ValidationResult to the caller's callback.
		StimateSecurityRest.$.validateCertificateUser(user).onComplete(r->callback.accept(r.get()));
	}
}
