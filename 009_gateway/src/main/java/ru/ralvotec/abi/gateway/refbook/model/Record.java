/*
 * Represents one row of tabular data as a positional array of RecordValue cells, with the names
 * for those positions held in a separate attributes array. Each lookup by name, whether direct or
 * through indexOf or get, first calls checkAttributeIndex. That method lazily refills a
 * case-insensitive map from name to position. The properties array is read with the same
 * positions, so data and properties are expected to line up with attributes. Names missing from
 * the index fall back to the distinctAttributes map, for reads only. Row flags live in two bit
 * masks, updateStatus and state, which are tested against RecordStatuses constants.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.stiml.DistinctAttributesValueProvider;
import ru.ralvotec.abi.gateway.core.stiml.RecordValueAttributesValueProvider;
import ru.ralvotec.abi.gateway.core.stiml.StimateIntermediateResponseParameterValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;
import ru.ralvotec.common.gson.Exclude;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

public class Record extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Name read and written by getRecordId and setRecordId; because the index ignores case, a
	 * column named "id" matches as well.
	 */
	public static final String ID_ATTRIBUTE = "ID";
	public static final String NEW_RECORD_ID = "newRecordId";

	private String title;
	/**
	 * Cell values, one for each entry of attributes at the same position; lookups index straight
	 * into this array, so it must be at least as long as attributes.
	 */
	@StimlNode("data")
	@StimlValueProvider(RecordValueAttributesValueProvider.class)
	private RecordValue[] data;

	/**
	 * Display properties for each cell, addressed through indexOf with the same positions as data.
	 */
	@StimlNodes(value = "Properties", nodeNames = "item")
	private RecordValueProperties[] properties;
	private Record[] items;
	@Exclude
	private boolean leaf = true;
	@Exclude
	private boolean loaded = true;
	@Exclude
	private boolean newRecord = false;
	private Integer lockStatus;
	@StimlNodeAttribute
	private String text;
	@Exclude
	private String recordTitle;
	@StimlNodeAttribute("RecordLevel")
	private int level;
	@Exclude
	private int index;
	/**
	 * Bit mask tested against RecordStatuses; its GROUPED and COLLAPSED bits drive isGrouped,
	 * isCollapsed and isExpanded.
	 */
	@StimlNodeAttribute("RecordState")
	private int state;
	@Exclude
	@StimlNodeAttribute
	private boolean hidden;
	/**
	 * Bit mask of RecordStatuses flags tested by isInserted and isModified; for example, 0x6 makes
	 * both return true.
	 */
	private int updateStatus;
	/**
	 * Column names whose positions match data; while this is null the index stays empty, so name
	 * lookups can only find distinctAttributes entries.
	 */
	private transient String[] attributes;
	/**
	 * Cache from name to position that compares names case-insensitively, so "Name" and "NAME"
	 * resolve to the same cell; it is never reassigned, only cleared and refilled.
	 */
	private final transient Map<String, Integer> attributesIndex = new TreeMap<String, Integer>(
			new CaseInsensitiveStringComparator());
	@Exclude
	@StimlValueProvider(DistinctAttributesValueProvider.class)
	private HashMap<String, String> distinctAttributes;

	@Exclude
	@StimlValueProvider(StimateIntermediateResponseParameterValueProvider.class)
	private StimateIntermediateResponseParameter additionalParameters;

	public Record() {
		super();
		this.loaded = true;
		this.leaf = true;
	}

	public RecordValue[] getData() {
		return data;
	}

	public void setData(RecordValue[] data) {
		this.data = data;
	}

	public Record[] getItems() {
		return items;
	}

	public void setItems(Record[] items) {
		this.items = items;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public Integer getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(Integer lockStatus) {
		this.lockStatus = lockStatus;
	}

	public RecordValueProperties[] getProperties() {
		return properties;
	}

	public void setProperties(RecordValueProperties[] properties) {
		this.properties = properties;
	}

	public boolean isNewRecord() {
		return newRecord;
	}

	public void setNewRecord(boolean newRecord) {
		this.newRecord = newRecord;
	}

	/**
	 * Returns the name's position in attributes, or -1 when the name is absent or attributes is
	 * null; distinctAttributes is not consulted.
	 */
	public int indexOf(String attributeId) {
		checkAttributeIndex();
		Integer idx = attributesIndex.get(attributeId);
		return idx != null ? idx : -1;
	}

	/**
	 * For an indexed name this returns the stored cell itself, so edits made through it show up in
	 * data. For a name found only in distinctAttributes, each call builds a new RecordValue from
	 * the map's string, so edits to it are not kept. Unknown names give null.
	 */
	public RecordValue get(String attributeId) {
		checkAttributeIndex();
		Integer idx = attributesIndex.get(attributeId);
		if (idx != null)
			return getData()[idx];
		if ((distinctAttributes != null) && distinctAttributes.containsKey(attributeId))
			return new RecordValue(null, distinctAttributes.get(attributeId));
		return null;
	}

	/**
	 * Replaces the cell in place and returns the previous one. An unknown name returns null
	 * without storing anything, and a null previous cell also returns null, so a null result alone
	 * does not show whether the write happened.
	 */
	public RecordValue set(String attributeId, RecordValue newValue) {
		checkAttributeIndex();
		Integer idx = attributesIndex.get(attributeId);
		if (idx == null)
			return null;
		RecordValue oldValue = getData()[idx];
		getData()[idx] = newValue;
		return oldValue;
	}

	/**
	 * Goes through get, so values that exist only in distinctAttributes are returned here too; the
	 * same holds for getText.
	 */
	public String getId(String attributeId) {
		RecordValue value = get(attributeId);
		return value != null ? value.getId() : null;
	}

	/**
	 * Mutates the existing cell rather than replacing it; returns null and changes nothing when
	 * the name is unknown or the cell is null.
	 */
	public String setId(String attributeId, String newIdValue) {
		checkAttributeIndex();
		Integer idx = attributesIndex.get(attributeId);
		if (idx == null)
			return null;
		RecordValue value = getData()[idx];
		if (value == null)
			return null;
		String oldValue = value.getId();
		value.setId(newIdValue);
		return oldValue;
	}

	public String getText(String attributeId) {
		RecordValue value = get(attributeId);
		return value != null ? value.getText() : null;
	}

	/**
	 * Returns null when properties is null or the name is unknown; otherwise indexes properties by
	 * the attribute's position.
	 */
	public RecordValueProperties getProperty(String attributeId) {
		if (getProperties() == null)
			return null;
		int idx = indexOf(attributeId);
		if (idx == -1)
			return null;
		return properties[idx];
	}

	/**
	 * Does nothing when properties is null or the name is unknown; it never grows the array.
	 */
	public void setProperty(String attributeId, RecordValueProperties property) {
		if (getProperties() == null)
			return;
		int idx = indexOf(attributeId);
		if (idx == -1)
			return;
		properties[idx] = property;
	}

	/**
	 * Follows the same rules as setId, applied to the cell text.
	 */
	public String setText(String attributeId, String newTextValue) {
		checkAttributeIndex();
		Integer idx = attributesIndex.get(attributeId);
		if (idx == null)
			return null;
		RecordValue value = getData()[idx];
		if (value == null)
			return null;
		String oldValue = value.getText();
		value.setText(newTextValue);
		return oldValue;
	}

	/**
	 * Returns this so calls can be chained; data is left untouched, so the caller must keep it
	 * aligned with the new names.
	 */
	public Record setAttributes(String[] attributes) {
		this.attributes = attributes;
		attributesIndex.clear();
		return this;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public String getRecordId() {
		return getText(ID_ATTRIBUTE);
	}

	/**
	 * Stores a new cell with the same string as both constructor arguments; nothing is written
	 * when the record has no ID attribute, because set returns first.
	 */
	public void setRecordId(String id) {
		set(ID_ATTRIBUTE, new RecordValue(id, id));
	}

	/**
	 * Numbers names in array order, so {"ID","Name"} maps to 0 and 1; a repeated name keeps the
	 * later position.
	 */
	private void rebuildAttributesIndex() {
		attributesIndex.clear();
		int idx = 0;
		for (String attr : attributes) {
			attributesIndex.put(attr, idx++);
		}
	}

	public boolean hasAttribute(String attribute) {
		checkAttributeIndex();
		return attributesIndex.containsKey(attribute);
	}

	/**
	 * The rebuild triggers only when sizes differ; setAttributes clears the index so a new array
	 * is always picked up, and duplicate names make the sizes differ forever, so the index is
	 * rebuilt on every lookup.
	 */
	private void checkAttributeIndex() {
		if (attributes != null && (attributesIndex.size() != attributes.length)) {
			rebuildAttributesIndex();
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRecordTitle() {
		return recordTitle;
	}

	public void setRecordTitle(String recordTitle) {
		this.recordTitle = recordTitle;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isInserted() {
		return (updateStatus & RecordStatuses.INSERTED) != 0;
	}

	public boolean isModified() {
		return (updateStatus & RecordStatuses.MODIFIED) != 0;
	}

	/**
	 * Grouping and collapse are read from state, not updateStatus; for example, state 0xA0 (0x20 |
	 * 0x80) is both grouped and collapsed.
	 */
	public boolean isGrouped() {
		return (state & RecordStatuses.GROUPED) != 0;
	}

	public boolean isCollapsed() {
		return (state & RecordStatuses.COLLAPSED) != 0;
	}

	/**
	 * Depends only on recordTitle being set, independently of the GROUPED bit that isGrouped
	 * checks.
	 */
	public boolean isGroup() {
		return recordTitle != null;
	}

	public int getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.updateStatus = updateStatus;
	}

	public HashMap<String, String> getDistinctAttributes() {
		return distinctAttributes;
	}

	public void setDistinctAttributes(HashMap<String, String> distinctAttributes) {
		this.distinctAttributes = distinctAttributes;
	}

	/**
	 * True whenever the COLLAPSED bit is clear, including for records that are not groups.
	 */
	public boolean isExpanded() {
		return !isCollapsed();
	}

	public StimateIntermediateResponseParameter getAdditionalParameters() {
		return additionalParameters;
	}

	public void setAdditionalParameters(StimateIntermediateResponseParameter additionalParameters) {
		this.additionalParameters = additionalParameters;
	}
}
