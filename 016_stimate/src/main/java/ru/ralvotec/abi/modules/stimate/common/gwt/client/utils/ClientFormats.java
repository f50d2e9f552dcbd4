/*
 * Holds shared GWT date and number formats and picks a date format for a field from the edit mask
 * in its editor metadata. getDateTimeFormat falls back to the full date-time format when there is
 * no mask. Otherwise it translates the mask through getDateTimePatternForMask, which accepts three
 * masks and caches each translation in a static map.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.i18n.shared.DateTimeFormat;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.shared.StimateConfigurationMetadataError;

/** Форматы для отображения */
public final class ClientFormats {
	private static final String DATE_TIME_TEXT_FORMAT_PATTERN = "dd.MM.yyyy' 'HH:mm:ss";
	private static final String DATE_TIME_SHORT_TEXT_FORMAT_PATTERN = "dd.MM.yyyy' 'HH:mm";
	private static final String DATE_TEXT_FORMAT_PATTERN = "dd.MM.yyyy";

	public final static DateTimeFormat DATE_TEXT_FORMAT = DateTimeFormat.getFormat(DATE_TEXT_FORMAT_PATTERN);
	/**
	 * Shows up to three decimals and drops trailing zeros, so 2.50 prints as "2.5" and 3.14159 as
	 * "3.142"; FLOAT_FORMAT_EXT allows up to fifteen.
	 */
	public final static NumberFormat FLOAT_FORMAT = NumberFormat.getFormat("0.###");
	public final static NumberFormat FLOAT_FORMAT_EXT = NumberFormat.getFormat("0.###############");
	public final static DateTimeFormat DATE_TIME_TEXT_FORMAT = DateTimeFormat.getFormat(DATE_TIME_TEXT_FORMAT_PATTERN);
	public final static DateTimeFormat DATE_TIME_SHORT_TEXT_FORMAT = DateTimeFormat
			.getFormat(DATE_TIME_SHORT_TEXT_FORMAT_PATTERN);
	/**
	 * Cache from edit mask to pattern; only the three recognised masks are ever stored, since any
	 * other mask throws before the put.
	 */
	private static final Map<String, String> formatByMask = new HashMap<String, String>();

	private ClientFormats() {
	}

	public static DateTimeFormat getDateTimeFormat(StimateFieldMetadata metadata) {
		Preconditions.checkNotNull(metadata);
		EditorMetadata editor = metadata.getEditor();
		if (editor == null || Strings.isNullOrEmpty(editor.getEditMask()))
			return DATE_TIME_TEXT_FORMAT;
		// Only the mask-to-pattern translation is cached here; the format object is requested from
		// DateTimeFormat on every call.
		return DateTimeFormat.getFormat(getDateTimePatternForMask(editor.getEditMask()));
	}

	private static String getDateTimePatternForMask(String mask) {
		String result = formatByMask.get(mask);
		if (result != null)
			return result;
		// Masks must match exactly: "##.##.#### ##:##" gives "dd.MM.yyyy' 'HH:mm" and "##.##.####"
		// gives "dd.MM.yyyy"; the quoted space in the patterns is a literal space.
		if ("##.##.#### ##:##:##".equals(mask)) {
			result = DATE_TIME_TEXT_FORMAT_PATTERN;
		} else if ("##.##.#### ##:##".equals(mask)) {
			result = DATE_TIME_SHORT_TEXT_FORMAT_PATTERN;
		} else if ("##.##.####".equals(mask)) {
			result = DATE_TEXT_FORMAT_PATTERN;
		}
		// An unknown mask throws StimateConfigurationMetadataError on every lookup, because
		// failures are never put into the cache.
		if (result == null) {
			throw new StimateConfigurationMetadataError(
					"Маска "
							+ mask
							+ " не может быть использована для колонки с типом Дата или ДатаИВремя");
		}
		formatByMask.put(mask, result);
		return result;
	}
}
