/*
 * Converts a value to a date-only Date. Null and Date pass through, and strings are first tried
 * against three date patterns. Numbers, and strings that parse as numbers, are read as a day count
 * shifted by a fixed offset, and anything else throws StimlParserException.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import com.google.common.primitives.Doubles;

import java.util.Date;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.StimlParserException;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.util.DateUtils;

public class DateTypeAdapter extends SimpleTypeAdapter<Date> {

    /**
     * 25569 days in milliseconds, which is 2,209,161,600,000.
     */
    private static final long DELPHI_TIMESTAMP_DELTA = 25569L * 86400L * 1000L;

    @Override
    public Date get(MappingContext ctx, Node node, Object value, Property property) {
        if ((value == null) || (value instanceof Date)) {
            return (Date) value;
        }

        Double number = null;
        if (value instanceof String) {
            String str = (String) value;
            if (str.isEmpty()) {
                return null;
            }

            Date result = DateUtils.tryParseDate(str, new String[] { "yyyy-MM-dd'T00:00:00'", "yyyy-MM-dd",
                "dd.MM.yyyy" });
            if (result != null) {
                return result;
            }

            // Guava's tryParse returns null for text that is not a number, and that null leads to
            // the exception below.
            number = Doubles.tryParse(str);
        }

        if (value instanceof Number) {
            number = ((Number) value).doubleValue();
        }

        if (number != null) {
            // longValue drops any fraction, so 25570.75 becomes day 25570, which gives 86,400,000
            // ms, one day after Date(0); 25569 gives Date(0) itself.
            long days = number.longValue();
            long time = days * 86400000L - DELPHI_TIMESTAMP_DELTA;
            return new Date(time);
        }

        throw new StimlParserException(String.format("Can not adapt value [%s] of type [%s] to Date", value,
            value.getClass()));
    }

    @Override
    public boolean canAdapt(Object value) {
        return value == null || value instanceof Date || value instanceof String || value instanceof Number;
    }
}
