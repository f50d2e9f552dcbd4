/*
 * Holds the pages of a report together with its view identifier and tool buttons. The class
 * annotation names ReportMultiPageMapper for mapping it.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.stiml.ReportMultiPageMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeAttribute;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodes;

@StimlNodeMapper(ReportMultiPageMapper.class)
public class ReportMultiPage extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
	@StimlNodeAttribute
	private String viewIdent;

	@StimlNodes("Items")
	private Page[] items;
	private BaseToolMetadata[] buttons;

	/**
	 * The pages are kept in the items field; getPages and setPages are its accessors.
	 */
	public Page[] getPages() {
		return items;
	}

	public void setPages(Page[] pages) {
		this.items = pages;
	}

	/**
	 * The id accessors read and write viewIdent.
	 */
	public String getId() {
		return viewIdent;
	}

	public void setId(String id) {
		this.viewIdent = id;
	}

	/**
	 * False when items is null or empty; true only for exactly one page, e.g. length 1 gives true
	 * and length 2 gives false.
	 */
	public boolean isSinglePage() {
		if (items != null) {
			return items.length == 1;
		}
		return false;
	}

	public BaseToolMetadata[] getButtons() {
		return this.buttons;
	}

	public void setButtons(BaseToolMetadata[] buttons) {
		this.buttons = buttons;
	}

}
