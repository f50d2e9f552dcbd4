/*
 * Null object for preference nodes: every read yields null, false or an empty list, and every
 * write, remove or clear is silently discarded.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import java.util.Collections;
import java.util.List;

/**
 * NULL-обьект, используемый для реализации LazyPreferencesNode
 */
class NoOpPreferencesNode implements PreferencesNode{
    
    /**
     * Single shared instance; LazyPreferencesNode compares against it by identity, so no other
     * instance may exist, hence the private constructor.
     */
    static final NoOpPreferencesNode INSTANCE = new NoOpPreferencesNode();

    private NoOpPreferencesNode() {
    }
    
    @Override
    public String get(String propertyPath) {
        return null;
    }

    @Override
    public Integer getInteger(String propertyPath) {
        return null;
    }

    @Override
    public Boolean getBoolean(String propertyPath) {
        return null;
    }

    @Override
    public Double getDouble(String propertyPath) {
        return null;
    }

    /**
     * Returning null rather than itself lets callers of getObject tell a missing child from an
     * existing one.
     */
    @Override
    public PreferencesNode getObject(String propertyPath) {
        return null;
    }

    @Override
    public void set(String propertyPath, String value) {
    }

    @Override
    public void set(String propertyPath, int value) {
    }

    @Override
    public void set(String propertyPath, double value) {
    }

    @Override
    public void set(String propertyPath, boolean value) {
    }

    @Override
    public void set(String propertyPath, Object value) {
    }

    @Override
    public void remove(String propertyPath) {
    }

    @Override
    public List<String> getPropertiesNames() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasProperty(String propertyName) {
        return false;
    }

    @Override
    public void clear() {
    }
    
}
