package ru.ralvotec.abi.modules.stimate.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.h2.util.StringUtils;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

/**
 * Builds arrays of directory RecordValue entries from plain collections and maps, and normalizes
 * their ids.
 */
public class RecordValueUtils {

    /**
     * Создает коллекцию значений справочника
     * @param values - исходная коллекция значений
     * @param prefixFilter {@code null} или префикс(фильтр) отбора значений, в зависимости от которого будут пропущены подходящие значения справочника {@code values}
     */
    public static RecordValue[] createRecordValuesFromCollection(Collection<String> values, String prefixFilter) {

        // Lower-casing the filter once here means each value only needs lower-casing on its own
        // side of the comparison.
        if (prefixFilter != null) {
            prefixFilter = prefixFilter.toLowerCase();
        }

        List<RecordValue> resultValues = new ArrayList<>();
        for (String value: values) {
            // Null and empty strings are dropped, so they never use up an id.
            if (StringUtils.isNullOrEmpty(value)) {
                continue;
            }

            if (prefixFilter != null && !value.toLowerCase().startsWith(prefixFilter)) {
                continue;
            }

            // The id is the element's position among the kept values. For example, with "a", "",
            // "b" the ids are "0" and "1", so the ids have no gaps.
            resultValues.add(new RecordValue(String.valueOf(resultValues.size()), value));
        }

        return resultValues.toArray(new RecordValue[resultValues.size()]);
    }

    /**
     * Создает коллекцию значений справочника из {@link Map}
     * @param values - исходная коллекция значений
     * @param valuePrefixFilter {@code null} или префикс(фильтр) отбора значений, в зависимости от которого будут пропущены подходящие значения справочника {@code values}
     */
    public static RecordValue[] createRecordValuesFromMap(Map<?, String> values, String valuePrefixFilter) {

        // A null map gives an empty array. A null collection in the method above is not guarded
        // and fails in the loop.
        if (values == null) {
            return new RecordValue[0];
        }

        if (valuePrefixFilter != null) {
            valuePrefixFilter = valuePrefixFilter.toLowerCase();
        }

        List<RecordValue> resultValues = new ArrayList<>();
        for (Map.Entry<?, ?> entry: values.entrySet()) {
            final String keyStr = String.valueOf(entry.getKey());

            final String valueStr = entry.getValue() == null ? null : entry.getValue().toString();
            // Null values always pass the filter and are kept with a null value.
            if (valueStr != null && valuePrefixFilter != null && !valueStr.toLowerCase().startsWith(valuePrefixFilter)) {
                continue;
            }

            RecordValue recordValue = new RecordValue(keyStr, valueStr);
            resultValues.add(recordValue);
        }

        return resultValues.toArray(new RecordValue[resultValues.size()]);
    }

    public static Integer getRecordValueIdAsInteger(final RecordValue recordValue) {
        // A non-numeric id makes Integer.valueOf throw NumberFormatException.
        return recordValue.getId() != null ? Integer.valueOf(recordValue.getId()) : null;
    }

    /**
     * Нормализация значения справочника
     *
     */
    public static RecordValue[] normalize(RecordValue[] values) {
        // Если идентификаторы первых двух значений совпадают, значения перенумеровываются с 1,
        // иначе убираются повторяющиеся значения с сохранением порядка
        boolean needGenerateNewIds = false;
        // Only the first two ids are compared. Fewer than two values never triggers renumbering,
        // and a null first id throws here.
        if (values.length >= 2 && values[0].getId().equals(values[1].getId())) {
            needGenerateNewIds = true;
        }

        if (needGenerateNewIds) {
            for (int i = 0;  i < values.length; i++) {
                // This renumbers in place, so the caller's array and its elements are changed and
                // returned.
                values[i].setId(String.valueOf(i + 1));
            }
            return values;
        }

        // Deduplication follows RecordValue.equals and hashCode, and the first occurrence wins.
        return new LinkedHashSet<>(Arrays.asList(values)).toArray(new RecordValue[0]);
    }
}
