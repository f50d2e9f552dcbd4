package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;

/**
 * The parameters of a kind of payment with the module that edits them.
 */
public class KindPaymentParamsMetadata extends ParamsMetadata {
	private static final long serialVersionUID = 1L;

	private String module;

	public String getModule() {
		return module;
	}
}
