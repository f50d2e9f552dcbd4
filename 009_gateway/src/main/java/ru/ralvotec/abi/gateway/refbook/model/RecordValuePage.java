/*
 * Holds one page of RecordValue items plus a total count; total comes from a node attribute and
 * items from the Items node via RecordValueAttributesValueProvider.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.stiml.RecordValueAttributesValueProvider;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNode;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlValueProvider;

public class RecordValuePage extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored independently of items, so it need not equal items.length.
	 */
	@StimlNodeAttribute
	private int total;
	@StimlNode("Items")
	@StimlValueProvider(RecordValueAttributesValueProvider.class)
	private RecordValue[] items;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public RecordValue[] getItems() {
		return items;
	}

	public void setItems(RecordValue[] items) {
		this.items = items;
	}
}
