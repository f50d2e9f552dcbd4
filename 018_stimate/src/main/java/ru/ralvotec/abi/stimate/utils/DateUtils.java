/*
 * Static helpers that turn ISO-style text into java.sql Date and Timestamp values. A timestamp is
 * first tried with a pattern whose year has at least four digits, then with one whose year has at
 * least five.
 */
package ru.ralvotec.abi.stimate.utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateUtils {
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_DATE;
    /**
     * Expects exactly four fraction digits, a space, then an offset such as Z or +03. The offset
     * is parsed, but LocalDateTime drops it.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSS X");
    private static final DateTimeFormatter dateTimeFormatterFix = DateTimeFormatter.ofPattern("yyyyy-MM-dd'T'HH:mm:ss.SSSS X");

    public static Date parseDate(String sDate) throws ParseException {
        return Date.valueOf(LocalDate.parse(sDate, dateFormatter));
    }

    public static Timestamp parseTimestamp(String sDate) throws ParseException {
        LocalDateTime date;
        try {
            date = LocalDateTime.parse(sDate, dateTimeFormatter);
        } catch (DateTimeParseException e) {
            // retry with the wider year field
            date = LocalDateTime.parse(sDate, dateTimeFormatterFix);
        }
        return Timestamp.valueOf(date);
    }

}
