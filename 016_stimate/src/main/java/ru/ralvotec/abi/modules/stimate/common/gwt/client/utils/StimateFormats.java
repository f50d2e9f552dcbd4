/*
 * Holds shared GWT formatters for the client: date and ISO 8601 date-time text, money and decimal
 * numbers, plus a fixed server time zone.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.i18n.shared.DateTimeFormat;

public final class StimateFormats {

    public static final DateTimeFormat DATE_TEXT_FORMAT = DateTimeFormat.getFormat("yyyy-MM-dd");

    public static final DateTimeFormat DATE_TIME_TEXT_FORMAT = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.ISO_8601);

    /**
     * Always prints two decimals with no grouping, so 1234.5 becomes 1234.50.
     */
    public static final NumberFormat MONEY_FORMAT = NumberFormat.getFormat("###0.00");

    public static final NumberFormat FLOAT_FORMAT = NumberFormat.getFormat("########0.###");

    public static final TimeZone STIMATE_SERVER_TIMEZONE = TimeZone.createTimeZone(-3 * 60);

}
