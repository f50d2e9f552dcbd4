package ru.ralvotec.abi.gateway.audit.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Result of checking a signature against the current object: validity, text for the user, the
 * signer's certificate properties and the fields changed since signing.
 */
public class ValidationResult extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private boolean signatureValid;
	private String text;
	private SignProperty[] signProperties;
	private ObjectsDifference[] differences;

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public void setSignatureValid(boolean signatureValid) {
		this.signatureValid = signatureValid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public SignProperty[] getSignProperties() {
		return signProperties;
	}

	public void setSignProperties(SignProperty[] signProperties) {
		this.signProperties = signProperties;
	}

	public ObjectsDifference[] getDifferences() {
		return differences;
	}

	public void setDifferences(ObjectsDifference[] differences) {
		this.differences = differences;
	}
}
