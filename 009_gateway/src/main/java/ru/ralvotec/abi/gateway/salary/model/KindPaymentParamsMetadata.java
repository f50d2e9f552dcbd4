package ru.ralvotec.abi.gateway.salary.model;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;

public class KindPaymentParamsMetadata extends ParamsMetadata {
	private static final long serialVersionUID = 1L;

	private String module;

	public String getModule() {
		return module;
	}
}
