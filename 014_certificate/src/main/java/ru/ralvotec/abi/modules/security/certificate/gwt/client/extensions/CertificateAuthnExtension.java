/*
 * Callback-style contract that checks the given WorkspaceUserDetails for certificate
 * authentication and reports a ValidationResult through the Consumer instead of returning it.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;

public interface CertificateAuthnExtension {
    void validateCertificateAuthn(WorkspaceUserDetails details, Consumer<ValidationResult> callback);
}
