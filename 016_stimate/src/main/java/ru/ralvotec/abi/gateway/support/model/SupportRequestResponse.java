package ru.ralvotec.abi.gateway.support.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Answer of the support service to a new request: accepted or not, with its message.
 */
public class SupportRequestResponse extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private boolean success;
	private String info;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
