package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.ModelKeyProvider;

/**
 * Возвращает ключ модели как результат {@link Object#toString()}.
 *
 * @param <T> тип модели
 */
public class StringKeyProvider<T> implements ModelKeyProvider<T> {
    @Override
    public String getKey(T item) {
        // A null model gives a null key.
        return item != null ? item.toString() : null;
    }
}
