/*
 * Extends ProbableValue with an id, an edit value, a check state and a refresh flag, mapped by
 * RecordValueFilteredMapper. The one-argument constructor sets only needRefresh, and checkState
 * starts at 0 with either constructor.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.stiml.RecordValueFilteredMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

@StimlNodeMapper(RecordValueFilteredMapper.class)
public class RecordValueFiltered extends ProbableValue {
	private static final long serialVersionUID = 1L;

	private boolean needRefresh;
	private String id;
	private String editVal;
	private int checkState = 0;

	public RecordValueFiltered() {
		super();
	}

	public RecordValueFiltered(boolean needRefresh) {
		super();
		this.needRefresh = needRefresh;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEditVal() {
		return editVal;
	}

	public void setEditVal(String editVal) {
		this.editVal = editVal;
	}

	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	/**
	 * Prints only the fields declared here; nothing inherited from ProbableValue appears.
	 */
	@Override
	public String toString() {
		return "RecordValueFiltered [needRefresh=" + needRefresh + ", id=" + id + ", editVal=" + editVal
				+ ", checkState=" + checkState + "]";
	}
}
