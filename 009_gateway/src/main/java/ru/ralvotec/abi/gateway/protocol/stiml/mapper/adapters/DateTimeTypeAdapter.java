/*
 * Converts a value to a Date that keeps the time of day. Null and Date pass through, an empty
 * string becomes null, and other strings are parsed by DateUtils against an ISO-style pattern and
 * then a day-first pattern.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.util.Date;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;
import ru.ralvotec.common.util.DateUtils;

public class DateTimeTypeAdapter extends SimpleTypeAdapter<Date> {

    @Override
    public Date get(MappingContext ctx, Node node, Object value, Property property) {
        if ((value == null) || (value instanceof Date)) {
            return (Date) value;
        }

        // canAdapt lets only strings get past the check above, so this cast expects a String.
        String str = (String) value;

        if (str.isEmpty()) {
            return null;
        }
        return DateUtils.tryParseDate(str, new String[] { "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy HH:mm:ss" });
    }

    @Override
    public boolean canAdapt(Object value) {
        return value == null || value instanceof Date || value instanceof String;
    }
}
