package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Provide source for colors and states for record's fields an model
 * @param <M> - model type
 * @param <MD> model metadata during data request
 */
public interface ExtensionBoxesProvider<M, MD> {
	/**
	 * @param model - data row model
	 * @param value - field value if available
	 * @param metadata - metadata of request
	 * @return color for background or {@code null} for no background
	 */
	String getColor(M model, RecordValue value, MD metadata);
	/**
	 * @param model - data row model
	 * @param metadata - metadata of request
	 * @return ordinal of {@link StateBoxState} or {@code null} for no checkbox
	 */
	Integer getState(M model, MD metadata);
}
