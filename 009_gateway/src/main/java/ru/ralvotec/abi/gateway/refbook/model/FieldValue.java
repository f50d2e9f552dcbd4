package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class FieldValue extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
}
