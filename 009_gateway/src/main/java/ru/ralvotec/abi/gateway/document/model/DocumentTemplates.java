/*
 * Groups document templates under a section name. The items array is bound to item nodes with no
 * wrapping node name given, and toString lists each template through Arrays.toString.
 */
package ru.ralvotec.abi.gateway.document.model;

import java.io.Serializable;
import java.util.Arrays;

import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

public class DocumentTemplates implements Serializable{
	
	private static final long serialVersionUID = -6451039155886677862L;

	private String section;
	
	@StimlNodes(nodeNames = "item")
	private DocumentTemplate[] items;

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public DocumentTemplate[] getItems() {
		return items;
	}

	public void setItems(DocumentTemplate[] items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "DocumentTemplates [section=" + section + ", items="
				+ Arrays.toString(items) + "]";
	}
	
}
