/*
 * Wraps a child path of a parent node and reads from the existing child, or from the shared no-op
 * node while none exists. Only the set methods call maybeCreateNode, so remove and clear on a
 * missing child do nothing and leave the parent untouched. The child is written into the parent on
 * the first set.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import com.google.common.base.Preconditions;

import java.util.List;

import jsinterop.base.JsPropertyMap;

/**
 * Узел настроек, который создаётся в родительском узле только при первой записи значения.
 * До этого чтение идёт из существующего узла, либо из пустого NULL-обьекта.
 */
public class LazyPreferencesNode implements PreferencesNode {

    private final PreferencesNode parentNode;
    private final String pathInParentNode;
    private PreferencesNode node;

    public LazyPreferencesNode(PreferencesNode parentNode, String pathInParentNode) {
        this.parentNode = Preconditions.checkNotNull(parentNode);
        this.pathInParentNode = Preconditions.checkNotNull(pathInParentNode);
        // Looked up only here and in maybeCreateNode, so a child added to the parent later is
        // picked up on the next write, not on reads.
        node = parentNode.getObject(pathInParentNode);
        if (node == null) {
            node = PreferencesNode.noOp();
        }
    }

    @Override
    public String get(String propertyPath) {
        return node.get(propertyPath);
    }

    @Override
    public Integer getInteger(String propertyPath) {
        return node.getInteger(propertyPath);
    }

    @Override
    public Boolean getBoolean(String propertyPath) {
        return node.getBoolean(propertyPath);
    }

    @Override
    public Double getDouble(String propertyPath) {
        return node.getDouble(propertyPath);
    }

    @Override
    public PreferencesNode getObject(String propertyPath) {
        return node.getObject(propertyPath);
    }

    @Override
    public void set(String propertyPath, String value) {
        maybeCreateNode();
        node.set(propertyPath, value);
    }

    @Override
    public void set(String propertyPath, int value) {
        maybeCreateNode();
        node.set(propertyPath, value);
    }

    @Override
    public void set(String propertyPath, double value) {
        maybeCreateNode();
        node.set(propertyPath, value);
    }

    @Override
    public void set(String propertyPath, boolean value) {
        maybeCreateNode();
        node.set(propertyPath, value);
    }

    @Override
    public void set(String propertyPath, Object value) {
        maybeCreateNode();
        node.set(propertyPath, value);
    }

    @Override
    public void remove(String propertyPath) {
        node.remove(propertyPath);
    }

    @Override
    public List<String> getPropertiesNames() {
        return node.getPropertiesNames();
    }

    @Override
    public boolean hasProperty(String propertyName) {
        return node.hasProperty(propertyName);
    }

    @Override
    public void clear() {
        node.clear();
    }

    private void maybeCreateNode() {
        // Identity check against the singleton marks a child that has not been materialised yet.
        if (node == PreferencesNode.noOp()) {
            // The parent is asked again because the child may have been created there since
            // construction, and an existing child must not be overwritten with an empty map.
            node = parentNode.getObject(pathInParentNode);
            if (node == null) {
                // An empty JS object is stored under the path, then read back so node wraps the
                // stored value rather than a detached one.
                parentNode.set(pathInParentNode, JsPropertyMap.of());
                node = parentNode.getObject(pathInParentNode);
            }
        }
    }

}
