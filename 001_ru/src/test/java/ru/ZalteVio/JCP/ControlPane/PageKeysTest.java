/*
 * Registers JCP if it is missing, adds MemoryStore to the key store configuration for the length
 * of the test, and builds the key page. It then checks that the page shows one store view per
 * configured store name.
 */
package ru.ZalteVio.JCP.ControlPane;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Security;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;

class PageKeysTest {

    @BeforeAll
    static void provider() {
        // Set before any panel is built, since AWT reads the property only once, on first use.
        System.setProperty("java.awt.headless", "true");
        if (Security.getProvider(JCP.PROVIDER_NAME) == null) {
            Security.addProvider(new JCP());
        }
    }

    @Test
    void keyPageListsTheInstalledKeyStores() {
        String store = "ru.ZalteVio.JCP.KeyStore.MemoryStore";
        // Only a store that this test added is removed in finally, so a MemoryStore that was
        // already configured stays.
        boolean added = KeyStoreConfig.getConfig().addClassUnchecked(store);
        try {
            // builds every tab and tree, reading all of the page's texts from its bundle
            PageKeys page = new PageKeys();
            Vector names = KeyStoreConfig.getNames();
            PageKeys.StoreView[] stores = page.getRepView().getStoreViews();
            assertEquals(names.size(), stores.length);
            // Assumes the views come in the same order as the names vector.
            assertEquals("MemoryStore", stores[names.indexOf("MemoryStore")].getName2());
        } finally {
            if (added) {
                KeyStoreConfig.getConfig().removeClass(store);
            }
        }
    }
}
