/*
 * Deprecated helpers over lists of RecordValue: filter keeps the entries whose text contains a
 * given substring, ignoring case, and makeIdsUnique fills in missing ids. The array overloads wrap
 * the array with Arrays.asList and pass it to the list versions, so every method rejects a null
 * argument through Preconditions.checkNotNull.
 */
package ru.ralvotec.abi.gateway.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

@Deprecated
public final class RecordValueUtils {
    private RecordValueUtils(){}

    public static List<RecordValue> filter(List<RecordValue> values, String filter) {
        Preconditions.checkNotNull(values);
        if (Strings.isNullOrEmpty(filter)) {
            // A null or empty filter returns a copy of all values; a nonempty one returns a new
            // LinkedList, and entries with null text never match.
            return new ArrayList<RecordValue>(values);
        }
        List<RecordValue> result = new LinkedList<RecordValue>();
        String filterLowerCase = filter.toLowerCase();
        for (RecordValue recordValue : values) {
            if (recordValue.getText() != null && recordValue.getText().toLowerCase().contains(filterLowerCase)) {
                result.add(recordValue);
            }
        }
        return result;
    }

    public static List<RecordValue> makeIdsUnique(List<RecordValue> values) {
        Preconditions.checkNotNull(values);

        List<RecordValue> newList = new ArrayList<RecordValue>();
        for (int i = 0; i < values.size(); i++) {
            RecordValue recordValue = values.get(i);
            // Если идентификатор не определен, нужно либо удалить запись (в случае,
            // если не определено и имя), либо назначить уникальный идентификатор
            if (Strings.isNullOrEmpty(recordValue.getId())) {
                if (Strings.isNullOrEmpty(recordValue.getText())) {
                    continue;
                }
                // Uses the index in the input list, so each assigned id stays tied to the entry's
                // original position. For entries ("a","x"), (null,"y") and ("",""), the second
                // gets id "1" and the third is dropped. setId changes the caller's objects in
                // place.
                recordValue.setId(Integer.toString(i));
            }
            newList.add(recordValue);
        }
        return newList;
    }

    public static List<RecordValue> makeIdsUnique(final RecordValue[] values) {
        Preconditions.checkNotNull(values);
        return makeIdsUnique(Arrays.asList(values));
    }

    public static List<RecordValue> filter(RecordValue[] items, String filter) {
        Preconditions.checkNotNull(items);
        return filter(Arrays.asList(items), filter);
    }
}
