/*
 * Wraps one RecordSet with counters, an insert-disabled flag, column metadata changes, a
 * copied-ids string and a pending-updates flag; RecordSetWrapperMapper maps it to and from the
 * protocol. Only recordSet, disableInsert, columnMetadataChanges and copiedIds carry mapping
 * annotations, while the four counters and updatesPending have none. toString nests the record
 * set's own toString, so printing a wrapper prints its records too.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.stiml.RecordSetWrapperMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

@StimlNodeMapper(RecordSetWrapperMapper.class)
public class RecordSetWrapper extends BaseStimateModel {
	private static final long serialVersionUID = -5832467630355673407L;

	@StimlNode("RecordSet")
	private RecordSet recordSet;
	/**
	 * Plain counters; nothing here ties them to each other or to the number of records in
	 * recordSet.
	 */
	private int count;
	private int recordCount;
	private int first;
	private int recordIndex;
	@StimlNodeAttribute("DisableInsert")
	private boolean disableInsert;
	@StimlNodes("Columns")
	private ColumnMetadataChange[] columnMetadataChanges;
	/**
	 * Filled from the node attribute named ID.
	 */
	@StimlNodeAttribute("ID")
	private String copiedIds;
	private boolean updatesPending;

	public RecordSet getRecordSet() {
		return recordSet;
	}

	public void setRecordSet(RecordSet recordSet) {
		this.recordSet = recordSet;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public boolean isDisableInsert() {
		return disableInsert;
	}

	public void setDisableInsert(boolean disableInsert) {
		this.disableInsert = disableInsert;
	}

	public ColumnMetadataChange[] getColumnMetadataChanges() {
		return columnMetadataChanges;
	}

	public void setColumnMetadataChanges(ColumnMetadataChange[] columnMetadataChanges) {
		this.columnMetadataChanges = columnMetadataChanges;
	}

	public String getCopiedIds() {
		return copiedIds;
	}

	public void setCopiedIds(String copiedIds) {
		this.copiedIds = copiedIds;
	}

	public boolean isUpdatesPending() {
		return updatesPending;
	}

	public void setUpdatesPending(boolean updatesPending) {
		this.updatesPending = updatesPending;
	}

	/**
	 * Uses Arrays.toString, so a null columnMetadataChanges prints as null rather than throwing.
	 */
	@Override
	public String toString() {
		return "RecordSetWrapper [recordSet=" + recordSet + ", count=" + count + ", recordCount=" + recordCount
				+ ", first=" + first + ", recordIndex=" + recordIndex + ", disableInsert=" + disableInsert
				+ ", columnMetadataChanges=" + Arrays.toString(columnMetadataChanges) + ", copiedIds=" + copiedIds
				+ ", updatesPending=" + updatesPending + "]";
	}

}
