/*
 * Static helpers that turn raw log-record fields into table text: numeric levels into names, and
 * epoch-millisecond timestamps into date-time strings with milliseconds.
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Date;

/**
 * Представление полей записи журнала в таблицах.
 */
public final class LogViewUtils {

	private static final DateTimeFormat TIMESTAMP_FORMAT = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss.SSS");

	private LogViewUtils() {
	}

	/**
	 * Название уровня logback по его числовому значению (5000 - TRACE ... 40000 - ERROR).
	 */
	public static String levelNumberToString(Integer level) {
		if (level == null) {
			return "";
		}
		switch (level) {
		case 5000:
			return "TRACE";
		case 10000:
			return "DEBUG";
		case 20000:
			return "INFO";
		case 30000:
			return "WARN";
		case 40000:
			return "ERROR";
		default:
			// Unknown levels fall back to their number, so 25000 shows as "25000"; a null level
			// shows as an empty string.
			return level.toString();
		}
	}

	public static String logTimestampToString(Long timestamp) {
		return timestamp == null ? "" : TIMESTAMP_FORMAT.format(new Date(timestamp));
	}
}
