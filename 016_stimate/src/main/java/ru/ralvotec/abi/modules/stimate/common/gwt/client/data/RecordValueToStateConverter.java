/*
 * Converts between RecordValue and StateBoxState, with one shared instance available through
 * getInstance.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.sencha.gxt.data.shared.Converter;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Обеспечивает преобразование данных из {@link RecordValue} в StateBoxState. 
*/
public class RecordValueToStateConverter implements Converter<RecordValue, StateBoxState> {

	private static final RecordValueToStateConverter INSTANCE = new RecordValueToStateConverter();

	@Override
	public RecordValue convertFieldValue(StateBoxState object) {
		if (object != null) {
			// The id always holds the ordinal. The text holds it too, except for Unchecked, whose
			// text is empty.
			return new RecordValue(String.valueOf(object.ordinal()), object != StateBoxState.Unchecked ? String.valueOf(object.ordinal()) : "");
		} else {
			return null;
		}
	}

	@Override
	public StateBoxState convertModelValue(RecordValue object) {
		if (object == null)
			return StateBoxState.Unchecked;
		// The ordinal is read from the id, or from the text if the id is not an integer;
		// Integer.parseInt also throws NumberFormatException on null. A null value, or neither
		// part parsing, gives Unchecked.
		int o;
		try {
			o = Integer.parseInt(object.getId());
		} catch (NumberFormatException nfe) {
			try {
				o = Integer.parseInt(object.getText());
			} catch (NumberFormatException nfe2) {
				return StateBoxState.Unchecked;
			}
		}
		return StateBoxState.byOrder(o);
	}

	public static RecordValueToStateConverter getInstance() {
		return INSTANCE;
	}
}
