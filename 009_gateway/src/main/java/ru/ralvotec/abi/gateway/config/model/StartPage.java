/*
 * Holds the start page content as one string with a getter only.
 */
package ru.ralvotec.abi.gateway.config.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeContent;

/**
 * The start page content of the workplace.
 */
public class StartPage extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	/**
	 * The StimlNodeContent mark binds this field to the content of the STIML node.
	 */
	@StimlNodeContent
	private String content;

	public String getContent() {
		return content;
	}
}
