/*
 * Turns Stimate node attributes into RecordValue arrays, with the attribute name as text and its
 * numeric value as id, and assigns fresh ids when needed. INC numbers values 0, 1, 2 by position,
 * while POW2 gives each a distinct power of two, so a multi-select can be stored as one bit mask.
 * A separate case-insensitive substring filter narrows arrays by text.
 */
package ru.ralvotec.abi.gateway.shared;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GwtIncompatible;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueArrayMapperUtils {
    public static enum KeyType {

        /** Last key + 1. Usual case */
        INC,

        /**
         * Pow of 2. For store several record values in one key (selected by bits)
         */
        POW2

    }

    /**
     * Filter 'RecordValue' array
     */
    public static class RecordValueTextFilter implements Predicate<RecordValue> {
        private final String filter;

        public RecordValueTextFilter(String filter) {
            // The filter is lowercased once at construction; a null filter throws here.
            this.filter = filter.toLowerCase();
        }

        @Override
        public boolean test(RecordValue rv) {
            // Case-insensitive substring match; values with null text never pass.
            return rv.getText() != null && rv.getText().toLowerCase().contains(filter);
        }

    }

    private RecordValueArrayMapperUtils() {

    }

    public static RecordValue[] filter(RecordValue[] values, String filter) {
        Preconditions.checkNotNull(values);
        // A null or empty filter returns the same array, not a copy; otherwise a new filtered
        // array is built.
        if (Strings.isNullOrEmpty(filter)) {
            return values;
        } else {
            return Arrays.stream(values).filter(new RecordValueTextFilter(filter)).toArray(RecordValue[]::new);
        }
    }

    /**
     * Если есть повторяющиеся ключи, то создаёт уникальные ключи
     * 
     * @param values records
     */
    public static void makeUniqueKeys(RecordValue[] values, KeyType keyType) {
        makeUniqueKeys(values, keyType, false);
    }

    public static void makeUniqueKeys(RecordValue[] values, KeyType keyType, boolean force) {
        // Ids are rewritten for the whole array, not just the duplicates, when forced, when any id
        // repeats (null ids count as one key), or in the single-POW2 case below. E.g. ids 3, 3, 5
        // become 0, 1, 2 under INC and 1, 2, 4 under POW2; distinct ids are kept unless forced.
        if (values != null) {
            // a single POW2 value with key "0" is also re-keyed
            if (force || (values.length != getUniqKeys(values).size())
                    || (values.length == 1 && keyType == KeyType.POW2 && "0".equals(values[0].getId()))) {
                for (int i = 0; i < values.length; i++) {
                    if (keyType == KeyType.INC) {
                        values[i].setId("" + i);
                    } else {
                        // For POW2 each key is a distinct power of two, with no overflow for
                        // any number of items.
                        values[i].setId(BigInteger.ONE.shiftLeft(i).toString());
                    }
                }
            }
        }
    }

    @GwtIncompatible
    public static RecordValue[] fromNodeAttributes(StimateBinaryResponseObject node) {
        return fromNodeAttributes(node, false);
    }

    @GwtIncompatible
    public static RecordValue[] fromNodeAttributes(StimateBinaryResponseObject node, boolean isMultiSelect) {
        // A missing node yields an empty array instead of failing.
        if (!node.exists()) {
            return new RecordValue[0];
        } else {
            return fromNodeAttributes(node.getNode(), isMultiSelect);
        }
    }

    @GwtIncompatible
    public static RecordValue[] fromNodeAttributes(Node node) {
        return fromNodeAttributes(node, false);
    }

    @GwtIncompatible
    public static RecordValue[] fromNodeAttributes(Node node, boolean isMultiSelect) {
        Preconditions.checkNotNull(node);
        List<RecordValue> rvs = new ArrayList<>();
        for (Map.Entry<String, Long> e : node.getRawAttributes()) {
            // Each raw attribute becomes one value, with its key as text and its numeric value as
            // id.
            rvs.add(new RecordValue(e.getValue().toString(), e.getKey()));
        }
        RecordValue[] values = rvs.toArray(new RecordValue[0]);
        // Multi-select always re-keys to powers of two; single-select re-keys by position only
        // when ids collide.
        RecordValueArrayMapperUtils.makeUniqueKeys(values, isMultiSelect ? KeyType.POW2 : KeyType.INC, isMultiSelect);
        return values;
    }

    private static HashSet<String> getUniqKeys(RecordValue[] values) {
        HashSet<String> uniqKeys = new HashSet<>();
        for (RecordValue rv : values) {
            uniqKeys.add(rv.getId());
        }
        return uniqKeys;
    }

}
