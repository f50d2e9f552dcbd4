/*
 * Holds a set of Record rows together with the attribute name list and key strings that describe
 * them; RecordSetMapper handles conversion to and from the protocol. Because records starts as an
 * empty array, a fresh instance reports no rows rather than null. toString skips attributes, keys
 * and records when they are null and renders each record through its own toString.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.stiml.AttributesKeyValueProvider;
import ru.ralvotec.abi.gateway.core.stiml.RecordSetMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;

@StimlNodeMapper(RecordSetMapper.class)
public class RecordSet extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
	@StimlNode("Attributes")
	@StimlValueProvider(AttributesKeyValueProvider.class)
	private String[] attributes;

	/**
	 * keys is mapped as a node attribute, while recordKeys carries no mapping annotation.
	 */
	@StimlNodeAttribute
	private String keys;
	private String recordKeys;

	/**
	 * Starts as an empty array, but setRecords accepts null, after which getRecords returns null.
	 */
	private Record[] records = new Record[0];

	@StimlNodeAttribute
	private boolean hierarchyChanged;

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	public Record[] getRecords() {
		return records;
	}

	public void setRecords(Record[] records) {
		this.records = records;
	}

	@Override
	public String toString() {
		return "RecordSet ["
				+ (attributes != null ? "attributes=" + Arrays.toString(attributes) + ", " : "")
				+ (keys != null ? "keys=" + keys + ", " : "")
				+ (records != null ? "records=" + Arrays.toString(records) + ", " : "")
				+ "hierarchyChanged=" + hierarchyChanged + "recordKeys=" + recordKeys + "]";
	}

	public boolean isHierarchyChanged() {
		return hierarchyChanged;
	}

	public void setHierarchyChanged(boolean hierarchyChanged) {
		this.hierarchyChanged = hierarchyChanged;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public void setRecordKeys(String recordKeys) {
		this.recordKeys = recordKeys;
	}

	public String getRecordKeys() {
		return recordKeys;
	}
}
