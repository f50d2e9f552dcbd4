/*
 * Holds one page of server log records for the grid, plus a flag telling the client that the
 * reported total was cut short.
 */
package ru.ralvotec.abi.modules.logging.rest;

import java.util.List;

import ru.ralvotec.abi.common.shared.GridPagingResponse;
import ru.ralvotec.abi.modules.logging.gwt.client.ServerLogModel;

public class LogResponse extends GridPagingResponse<ServerLogModel> {

	private static final long serialVersionUID = 1L;

	private List<ServerLogModel> data;
	/**
	 * Set by getLog when the hit count exceeds the index's max result window; totalLength then
	 * holds that window, not the real count.
	 */
	private boolean limited;

	@Override
	public void setData(final List<ServerLogModel> data) {
		this.data = data;
	}

	@Override
	public List<ServerLogModel> getData() {
		return this.data;
	}

	public boolean isLimited() {
		return this.limited;
	}

	public void setLimited(final boolean limited) {
		this.limited = limited;
	}

}
