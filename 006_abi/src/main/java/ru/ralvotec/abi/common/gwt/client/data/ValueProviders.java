/*
 * Builds GXT ValueProviders from a getter function and an optional setter; the readOnly and
 * shorter of overloads pass a null setter or null path, and the single private implementation
 * normalizes them.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.google.common.base.Preconditions;
import com.sencha.gxt.core.client.ValueProvider;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class ValueProviders {

    private static final class FunctionalValueProvider<T, V> implements ValueProvider<T, V> {

        private String path;
        private final Function<T, V> getter;
        private BiConsumer<T, V> setter;

        FunctionalValueProvider(String path, @Nonnull Function<T, V> getter, BiConsumer<T, V> setter) {
            // A null getter fails here with NullPointerException, at creation rather than at the
            // first read.
            Preconditions.checkNotNull(getter);
            // A null path becomes the empty string, so getPath never returns null.
            this.path = path != null ? path : "";
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public V getValue(T object) {
            return getter.apply(object);
        }

        @Override
        public void setValue(T object, V value) {
            // Without a setter, writes are silently dropped, which is how readOnly providers
            // behave.
            if (setter != null)
                setter.accept(object, value);
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    public static <T, V> ValueProvider<T, V> readOnly(String path, Function<T, V> getter) {
        return of(path, getter, null);
    }

    public static <T, V> ValueProvider<T, V> readOnly(Function<T, V> getter) {
        return readOnly("", getter);
    }

    public static <T, V> ValueProvider<T, V> of(String path, Function<T, V> getter, BiConsumer<T, V> setter) {
        return new FunctionalValueProvider<>(path, getter, setter);
    }

    public static <T, V> ValueProvider<T, V> of(Function<T, V> getter, BiConsumer<T, V> setter) {
        return of(null, getter, setter);
    }
}
