/*
 * Base for converters between RecordValue text and a number type. The text is parsed into a double
 * with the given format, and each subclass turns that double into its own type in toNumber.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.google.gwt.i18n.client.NumberFormat;
import com.sencha.gxt.data.shared.Converter;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public abstract class RecordValueToNumberConverter<N extends Number> implements Converter<RecordValue, N> {
	private final NumberFormat format;
	public RecordValueToNumberConverter(NumberFormat format) {
		this.format = format;
	}
	
	private Double parse(RecordValue object) {
		if (object != null) {
			try {
				// Any exception from parsing yields null instead of propagating.
				return format.parse(object.getText());
			} catch (Exception e) {
				// если пользователь ввел текст вручную, то парсинг может не сработать
				return null;
			}
		}
		return null;
	}

	protected abstract N toNumber(Double doubleValue);
	
	@Override
	public RecordValue convertFieldValue(N object) {
		// A null number becomes a value with empty text, not null, so the field is cleared.
		return object != null ? new RecordValue((String)null, format.format(object)) : new RecordValue((String)null, ""); 
	}

	@Override
	public N convertModelValue(RecordValue object) {
		Double result = parse(object);
		if (result == null) {
			return null;
		} else {
			return toNumber(result);
		}
	}
	

}
