/*
 * Wraps a JCP provider and a prepared entry map; run, called through
 * AccessController.doPrivileged, copies every entry into the provider and returns null.
 */
package ru.ZalteVio.JCP;

import java.util.Map;

/**
 * Служебный класс для регистрации провайдера.
 */
class ProviderRegistrar implements java.security.PrivilegedAction {
    final JCP provider;
    final Map entries;

    ProviderRegistrar(JCP provider, Map entries) {
        this.provider = provider;
        this.entries = entries;
    }

    public Object run() {
        provider.putAll(entries);
        return null;
    }
 
}
