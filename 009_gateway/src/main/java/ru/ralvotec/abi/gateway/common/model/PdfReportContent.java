package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class PdfReportContent extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
}
