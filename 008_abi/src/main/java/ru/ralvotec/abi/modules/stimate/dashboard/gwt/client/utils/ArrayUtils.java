/*
 * Builds a copy of an array with one element inserted at a given position, shifting later elements
 * one place right. The two typed overloads allocate a result array one longer than the source and
 * delegate to the generic copy.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.utils;

import com.google.common.base.Preconditions;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class ArrayUtils {
    public static String[] insert(String[] array, String element, int index) {
        return copyAndInsert(array, new String[array.length + 1], element, index);
    }

    public static RecordValue[] insert(RecordValue[] array, RecordValue element, int index) {
        return copyAndInsert(array, new RecordValue[array.length + 1], element, index);
    }

    /**
     * The result must be exactly one longer than source, because each slot after index reads
     * source[i - 1]. For example, source [a, b, c] with elem x and index 1 gives [a, x, b, c].
     */
    public static <T> T[] copyAndInsert(T[] source, T[] result, T elem, int index) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(result);
        Preconditions.checkNotNull(elem);
        Preconditions.checkState(index < result.length, "Невозможно добавить элемент с данным индексом! Индекс = " + index + ", длина массива = " + result.length);
        for (int i = 0; i < result.length; i++) {
            T s;
            if (i == index) {
                s = elem;
            } else if (i < index) {
                s = source[i];
            } else {
                s =source[i - 1];
            }

            result[i] = s;
        }

        return result;
    }
}
