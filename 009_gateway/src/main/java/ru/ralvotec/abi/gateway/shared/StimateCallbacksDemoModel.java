package ru.ralvotec.abi.gateway.shared;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * Result of the demo ABL program run: the text the program returned.
 */
public class StimateCallbacksDemoModel extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private String result;

	public StimateCallbacksDemoModel() {
	}

	public StimateCallbacksDemoModel(String result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return result;
	}
}
