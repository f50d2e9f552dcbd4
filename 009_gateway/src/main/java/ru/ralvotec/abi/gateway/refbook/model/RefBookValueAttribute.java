/*
 * Declares nothing but a serial version and inherits everything else from BaseStimateModel.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

public class RefBookValueAttribute extends BaseStimateModel {
	private static final long serialVersionUID = 1L;
}
