/*
 * Converts between Date and Delphi-style date doubles, counting days since the Delphi epoch with
 * the fraction as time of day, in plain and default-time-zone variants, and rewrites hyphenated
 * time strings.
 */
package ru.ralvotec.abi.gateway.shared;

import com.google.gwt.core.shared.GwtIncompatible;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StimateDateUtils {

    /**
     * Milliseconds between the Delphi epoch (1899-12-30) and the Unix epoch.
     */
    private static final long DELPHI_TIMESTAMP_DELTA = 2209161600000L;

    public static double dateToDelphiDate(Date date) {
        if (date == null) {
            return 0;
        }
        // 86400000 is milliseconds per day, so the Unix epoch maps to 25569.0. Results are rounded
        // half-up to 10 decimals, and null maps to 0, the Delphi epoch itself.
        double v = (date.getTime() + DELPHI_TIMESTAMP_DELTA) / 86400000.0;
        return BigDecimal.valueOf(v).setScale(10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static Date delphiDateToDate(double delphiDate) {
        // Inverse of dateToDelphiDate, rounded to the nearest millisecond.
        return new Date(Math.round(delphiDate * 86400000.0 - DELPHI_TIMESTAMP_DELTA));
    }

    @GwtIncompatible
    public static double dateToDelphiDateWithTimeZone(Date data) {
        if (data == null) {
            return 0;
        }
        long time = data.getTime();

        // Adding the default zone offset at that instant makes the day fraction reflect local
        // wall-clock time rather than UTC.
        double v = (time + DELPHI_TIMESTAMP_DELTA + TimeZone.getDefault().getOffset(time)) / 86400000.0;
        return BigDecimal.valueOf(v).setScale(10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @GwtIncompatible
    public static Date delphiDateToDateWithTimeZone(double delphiDate) {
        Date date = delphiDateToDate(delphiDate);
        long time = date.getTime(); // milliseconds
        return new Date(time - TimeZone.getDefault().getOffset(time));
    }

    @GwtIncompatible
    public static String stimateDateTimeToDateTime(String dateTime) {
        // Parses day.month.year with hyphen-separated hours and minutes and prints colon-separated
        // time with seconds; unparseable input is returned unchanged. Formatters are built per
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat fromDateFormat = new SimpleDateFormat("dd.MM.yyyy HH-mm");
        SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            return toDateFormat.format(fromDateFormat.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
