package ru.ralvotec.abi.modules.stimate.common.gwt.server.utils;

import java.util.List;

import ru.ralvotec.abi.gateway.audit.model.SignProperty;

/**
 * Result of checking a detached CMS signature: the signer's certificate properties, whether the
 * signature is valid and, if not, why.
 */
public class SignatureVerificationResult {
	private final List<SignProperty> signProperties;
	private final boolean signatureValid;
	private final String errorMessage;

	public SignatureVerificationResult(List<SignProperty> signProperties, boolean signatureValid, String errorMessage) {
		this.signProperties = signProperties;
		this.signatureValid = signatureValid;
		this.errorMessage = errorMessage;
	}

	public List<SignProperty> getSignProperties() {
		return signProperties;
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
