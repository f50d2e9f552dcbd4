/*
 * Pairs the current filter of a document list with the parameter metadata that describes it; both
 * are mutable and null until set.
 */
package ru.ralvotec.abi.gateway.document.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;

/**
 * The parameters and the current filter of a document list.
 */
public class DocumentFilterMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private DocumentFilter filter;
	/**
	 * Stored and returned as given, not copied.
	 */
	private ParamMetadata[] params;

	public DocumentFilter getFilter() {
		return filter;
	}

	public void setFilter(DocumentFilter filter) {
		this.filter = filter;
	}

	public ParamMetadata[] getParams() {
		return params;
	}

	public void setParams(ParamMetadata[] params) {
		this.params = params;
	}
}
