package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.ModelKeyProvider;

import java.util.function.Function;

/**
 * Возвращает ключ модели, используя отображающую функцию.
 * Ключ -- результат {@link Object#toString()}.
 *
 * @param <T> тип модели
 */
public class FunctionalKeyProvider<T> implements ModelKeyProvider<T> {

    private final Function<T, ?> function;

    public FunctionalKeyProvider(Function<T, ?> function) {
        super();
        this.function = function;
    }

    @Override
    public String getKey(T item) {
        // A null mapped value gives a null key instead of throwing.
        Object apply = function.apply(item);
        return apply != null ? apply.toString() : null;
    }

}
