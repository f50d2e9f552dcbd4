/*
 * Converts between RecordValue and Date with time. The text uses the shared date-time format in
 * the server time zone, and the id holds a Delphi-scheme day number.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Strings;
import com.sencha.gxt.data.shared.Converter;

import java.util.Date;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;

public class RecordValueToDateTimeConverter implements Converter<RecordValue, Date> {
	private static final long MillisecondsPerDay=(long) (86400*1000);
	private static final long DelphiEpochDelta=(long)25569;
	
	@Override
	public RecordValue convertFieldValue(Date object) {
		if (object != null) {
			// The text is formatted for the server time zone, while the day number below is built
			// from the Date's local fields.
			String txt = StimateFormats.DATE_TIME_TEXT_FORMAT.format(object, StimateFormats.STIMATE_SERVER_TIMEZONE);
			// javascript ---> delphi: дни от эпохи Delphi
			long x = Date.UTC(object.getYear(),object.getMonth() , object.getDate(), object.getHours(), object.getMinutes(), object.getSeconds());
			long res = (x/MillisecondsPerDay) +DelphiEpochDelta;
			return new RecordValue(String.valueOf(res),txt);
		} else {
			return null;
		}
	}

	@Override
	public Date convertModelValue(RecordValue object) {
		if (object == null || Strings.isNullOrEmpty(object.getText())) {
			return null;
		} else {
			try {
				// Null, empty or unparsable text gives null, and a parse failure is only logged.
				return StimateFormats.DATE_TIME_TEXT_FORMAT.parse(object.getText());
			} catch (IllegalArgumentException e) {
				// если пользователь ввел текст вручную, то парсинг может не сработать
				Log.warn(e.getClass().getName() + ": " + e.getMessage());
				return null;
			}
		}
	}
}
