/*
 * Normalises user-typed dates in dd.MM.yyyy form. completeDate pads and fills in missing parts,
 * and correctDate clamps an out-of-range day or month, using isValidDate and getLastDayOfMonth.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.sencha.gxt.core.client.util.DateWrapper;

import java.util.Date;

public class StimateFormatUtils {

    public static String completeDate(String value) {

        // Ten or more characters is taken as already complete, like a full dd.MM.yyyy, so it is
        // returned unchanged, as are null and empty.
        if (Strings.isNullOrEmpty(value) || value.length() > 9) {
            return value;
        }

        Date now = new Date();

        String[] date = value.split("\\.");
        StringBuilder result = new StringBuilder();

        // A missing part falls back to day 01, the current month or the current year, and a
        // one-digit day or month gets a leading zero, so 7 becomes 07.
        String day = date.length > 0 ? date[0] : "01";
        if (day.length() == 1) {
            result.append("0");
        }
        result.append(day);
        result.append(".");

        // getMonth is zero-based and getYear counts from 1900, hence the corrections here and
        // below.
        String month = date.length > 1 ? date[1] : String.valueOf(now.getMonth() + 1);
        if (month.length() == 1) {
            result.append("0");
        }
        result.append(month);
        result.append(".");

        String year = date.length > 2 ? date[2] : String.valueOf(now.getYear() + 1900);
        // A two-digit year yy becomes 20yy, and other lengths pass through as typed.
        if (year.length() == 2) {
            result.append("20");
        }
        result.append(year);

        return result.toString();

    }

    public static String correctDate(String value) {

        if (Strings.isNullOrEmpty(value) || value.indexOf("_") >= 0) {
            return value;
        }

        if (isValidDate(value, "dd.MM.yyyy")) {
            return value;
        }

        // Reached only for invalid input, which must still hold three dot-separated numeric parts,
        // or indexing or parseInt throws.
        String[] date = value.split("\\.");

        String day = date[0];
        String month = date[1];
        String year = date[2];

        // A month above 12 turns the value into day 31 of month 12, otherwise the day is lowered
        // to the month's last day, so day 31 in month 4 becomes 30.
        if (Integer.parseInt(month) > 12) {
            day = "31";
            month = "12";
        } else {
            int lastDayOfMonth = getLastDayOfMonth(Integer.parseInt(month), Integer.parseInt(year));
            if (Integer.parseInt(day) > lastDayOfMonth) {
                day = String.valueOf(lastDayOfMonth);
            }
        }

        return day + "." + month + "." + year;

    }

    private StimateFormatUtils() {

    }

    private static int getLastDayOfMonth(int month, int year) {
        // DateWrapper takes a zero-based month, hence month - 1.
        DateWrapper dw = new DateWrapper(year, month - 1, 1);
        return dw.getDaysInMonth();
    }

    private static boolean isValidDate(String date, String dateFromat) {

        if (date == null) {
            return false;
        }

        DateTimeFormat dtf = DateTimeFormat.getFormat(dateFromat);

        try {
            // parseStrict throws IllegalArgumentException on any mismatch with the pattern, which
            // is turned into false.
            dtf.parseStrict(date);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

}
