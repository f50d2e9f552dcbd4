package ru.ralvotec.abi.gateway.config.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class StartPage extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String content;

	public String getContent() {
		return content;
	}
}
