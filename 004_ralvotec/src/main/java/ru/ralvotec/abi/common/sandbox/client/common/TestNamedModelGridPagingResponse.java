/*
 * A paging response that keeps its page in its own models list; getData returns that list, so
 * whatever is passed to setModels is what the base class sees as the data.
 */
package ru.ralvotec.abi.common.sandbox.client.common;

import java.util.List;

import ru.ralvotec.abi.common.shared.GridPagingResponse;

public class TestNamedModelGridPagingResponse extends GridPagingResponse<TestNamedModel> {

	private static final long serialVersionUID = 1L;

	private List<TestNamedModel> models;

	@Override
	public List<TestNamedModel> getData() {
		return getModels();
	}

	public List<TestNamedModel> getModels() {
		return models;
	}

	public void setModels(List<TestNamedModel> models) {
		this.models = models;
	}
}
