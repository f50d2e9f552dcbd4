/*
 * Page model for a detail section that adds an object type and a hide-parameters flag to
 * BaseStimateModel.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class DocumentDetailSectionPage extends BaseStimateModel {
	
	private static final long serialVersionUID = 1L;

	private String objType;
	
	private boolean hideParams;

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public boolean isHideParams() {
		return hideParams;
	}

	public void setHideParams(boolean hideParams) {
		this.hideParams = hideParams;
	}

	/**
	 * The label reads HandlePageResult rather than the class name, so searches in logs must use
	 * that text.
	 */
	@Override
	public String toString() {
		return "HandlePageResult [objType=" + objType + ", hideParams=" + hideParams + "]";
	}
}
