package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.math.BigDecimal;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

/**
 * Converts strings and non-BigDecimal numbers to BigDecimal; strings and integral numbers keep all digits,
 * other numbers go through double.
 */
class BigDecimalTypeAdapter extends SimpleTypeAdapter<BigDecimal> {

    @Override
    public BigDecimal get(MappingContext ctx, Node node, Object value, Property property) {
        if (value instanceof String) {
            String stringValue = (String) value;
            // Parsing keeps every digit of the string, so a 20-digit string is not rounded.
            // An unparsable string throws NumberFormatException.
            return new BigDecimal(stringValue.trim());
        } else if ((value instanceof Number) && !(value instanceof BigDecimal)) {
            Number number = (Number) value;
            if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                return BigDecimal.valueOf(number.longValue());
            }
            return BigDecimal.valueOf(number.doubleValue());
        }
        return super.get(ctx, node, value, property);
    }

    @Override
    public boolean canAdapt(Object value) {
        return super.canAdapt(value) || value instanceof Number || value instanceof String;
    }

}
