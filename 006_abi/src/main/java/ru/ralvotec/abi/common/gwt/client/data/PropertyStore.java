/*
 * Tree store of properties keyed by default on the property name, so properties with equal names
 * get the same key; another ModelKeyProvider can be passed instead.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;

public class PropertyStore<T extends Property> extends TreeStore<T> {
    public static class PropertyKeyProvider<T extends Property> implements ModelKeyProvider<T> {
        @Override
        public String getKey(T prop) {
            return prop.getName();
        }
    }

    public PropertyStore() {
        this(new PropertyKeyProvider<T>());
    }

    public PropertyStore(ModelKeyProvider<T> keyProvider) {
        super(keyProvider);
    }
}
