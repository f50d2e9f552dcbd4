/*
 * Helpers for GXT stores: reading a model's key through the store's key provider, and swapping one
 * model for another in a list store.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.Store;

public class GxtStores {
    public static <T> String key(Store<T> store, T model) {
        return store.getKeyProvider().getKey(model);
    }
    
    public static <T> void replace(ListStore<T> store, T original, T replacement) {
        // If a model with the replacement's key is already present it is updated in place;
        // otherwise the replacement takes original's index, so list order is kept.
        T model = store.findModel(replacement);
        
        if (model != null)
            store.update(replacement);
        else {
            model = store.findModel(original);
            int idx = store.indexOf(model);
            
            store.remove(idx);
            
            store.add(idx, replacement);
        }
    }
}
