/*
 * Model object holding a select identifier, an array of job history items and a parameter block.
 * Each field is tagged by a Stiml mapper annotation naming its node or attribute. The getters and
 * setters only store and return the references.
 */
package ru.ralvotec.abi.gateway.salary.model;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

public class JobHistoryMetadata extends BaseStimateModel {

	private static final long serialVersionUID = -3775751884681401928L;

	/**
	 * Tagged with the attribute name ID, whereas the other two fields use node annotations.
	 */
	@StimlNodeAttribute("ID")
	private String selectId;

	@StimlNodes("Items")
	private JobHistoryItem[] items;

	@StimlNode("Params")
	private ParamsMetadata paramsMetadata;

	public JobHistoryItem[] getItems() {
		return items;
	}

	public void setItems(JobHistoryItem[] items) {
		this.items = items;
	}

	public ParamsMetadata getParamsMetadata() {
		return paramsMetadata;
	}

	public void setParamsMetadata(ParamsMetadata paramsMetadata) {
		this.paramsMetadata = paramsMetadata;
	}

	public String getSelectId() {
		return selectId;
	}

	public void setSelectId(String selectId) {
		this.selectId = selectId;
	}

	@Override
	public String toString() {
		// Arrays.toString prints null for a null items array, so toString also works before
		// setItems has been called.
		return "JobHistoryMetadata [selectId=" + selectId + ", items="
				+ Arrays.toString(items) + ", paramsMetadata="
				+ paramsMetadata + "]";
	}
	
}
