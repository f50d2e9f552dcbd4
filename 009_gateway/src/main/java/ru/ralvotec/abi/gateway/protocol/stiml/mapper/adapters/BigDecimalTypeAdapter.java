package ru.ralvotec.abi.gateway.protocol.stiml.mapper.adapters;

import java.math.BigDecimal;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.MappingContext;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.mappers.Property;

/**
 * Converts strings and non-BigDecimal numbers to BigDecimal by going through double.
 */
class BigDecimalTypeAdapter extends SimpleTypeAdapter<BigDecimal> {

    @Override
    public BigDecimal get(MappingContext ctx, Node node, Object value, Property property) {
        if (value instanceof String) {
            String stringValue = (String) value;
            // Parsing via double keeps only double precision; for example "0.1" becomes 0.1 but a
            // 20-digit string is rounded. An unparsable string throws NumberFormatException.
            double dv = Double.valueOf(stringValue).doubleValue();
            return BigDecimal.valueOf(dv);
        } else if ((value instanceof Number) && !(value instanceof BigDecimal)) {
            Number number = (Number) value;
            return BigDecimal.valueOf(number.doubleValue());
        }
        return super.get(ctx, node, value, property);
    }

    @Override
    public boolean canAdapt(Object value) {
        return super.canAdapt(value) || value instanceof Number || value instanceof String;
    }

}
