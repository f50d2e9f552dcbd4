/*
 * Describes which slice of a record set to request: offset and limit for paging, node and depth
 * for a tree. The numbers are boxed Integers, so null means not set, which is distinct from zero.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * The page of a record set to load: offset, limit, tree node and depth.
 */
public class RecordSetPageInfo extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private Integer depth;
	private Integer limit;
	private String node;
	private Integer offset;

	public Integer getDepth() {
		return depth;
	}

	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}
}
