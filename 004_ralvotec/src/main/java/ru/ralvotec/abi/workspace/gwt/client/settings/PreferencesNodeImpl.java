/*
 * Views one subtree of a stored entry: props holds the values under nodeName, while node is the
 * whole entry that gets persisted. Each write is applied twice, to props for later reads through
 * this object and to the entry's root value under the dotted full key. It is then reported to the
 * listener so the owner can save the entry. Child nodes from getObject share the same entry and
 * listener, so changes made through any of them end up in the same saved entry.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsinterop.base.Js;

import ru.ralvotec.common.gwt.client.storage.StorageEntry;
import ru.ralvotec.common.gwt.client.storage.StorageValue;

/**
 * Реализация узла настроек
 */
class PreferencesNodeImpl implements PreferencesNode {

    private final PreferencesNodeListener listener;
    private final StorageEntry node;
    private final String nodeName;
    /**
     * Snapshot of the subtree taken in the constructor; replaced with an empty value when nothing
     * is stored, so reads never have to check it for null.
     */
    private StorageValue props;

    /**
     * 
     * @param listener - слушатель изменений узла
     * @param node - текущий узел
     * @param nodeName - имя текущего узла относительно корня хранилища. Для корневого узла - NULL
     * или пустая строка.
     */
    PreferencesNodeImpl(PreferencesNodeListener listener, StorageEntry node, String nodeName) {
        this.listener = listener;
        this.node = node;
        this.nodeName = nodeName;

        if (Strings.isNullOrEmpty(nodeName)) {
            props = node.getValue();
        } else {
            // nodeName is the full dotted key from the root, e.g. grid.columns, not just the last
            // segment.
            props = node.getValue().get(nodeName);
        }
        if (props == null) {
            props = StorageValue.empty();
        }
    }

    @Override
    public String get(String propertyPath) {
        StorageValue value = props.get(propertyPath);
        if (value == null) {
            return null;
        }
        return value.asString();
    }

    @Override
    public Integer getInteger(String propertyPath) {
        StorageValue value = props.get(propertyPath);
        if (value == null) {
            return null;
        }
        return Js.asInt(value.asAny());
    }

    @Override
    public Boolean getBoolean(String propertyPath) {
        StorageValue value = props.get(propertyPath);
        if (value == null) {
            return null;
        }
        return Js.asBoolean(value.asAny());
    }

    @Override
    public Double getDouble(String propertyPath) {
        StorageValue value = props.get(propertyPath);
        if (value == null) {
            return null;
        }
        return Js.asDouble(value.asAny());
    }

    @Override
    public PreferencesNodeImpl getObject(String propertyPath) {
        StorageValue value = props.get(propertyPath);
        if (value == null) {
            return null;
        }
        // The child is built from the full key, so it reads its values from the entry's root
        // value, not from this node's props.
        return new PreferencesNodeImpl(listener, node, createFullKey(propertyPath));
    }

    @Override
    public void set(String propertyPath, String value) {
        setValue(propertyPath, Js.asString(value));
    }

    @Override
    public void set(String propertyPath, int value) {
        // Ints are stored as JS numbers, i.e. doubles; getInteger converts them back with
        // Js.asInt.
        setValue(propertyPath, Js.coerceToDouble(value));
    }

    @Override
    public void set(String propertyPath, double value) {
        setValue(propertyPath, value);
    }

    @Override
    public void set(String propertyPath, boolean value) {
        setValue(propertyPath, Js.asBoolean(value));
    }

    @Override
    public void set(String propertyPath, Object value) {
        setValue(propertyPath, value);
    }

    @Override
    public void remove(String propertyPath) {
        props.remove(propertyPath);
        node.getValue().remove(createFullKey(propertyPath));
        listener.onNodePropertyRemoved(node, propertyPath);
    }

    @Override
    public List<String> getPropertiesNames() {
        List<String> keys = new ArrayList<>();
        props.asPropertyMap().forEach(keys::add);
        return keys;
    }

    @Override
    public boolean hasProperty(String propertyName) {
        return props.asPropertyMap().has(propertyName);
    }

    @Override
    public void clear() {
        // getPropertiesNames returns a fresh list, so removing from props inside the loop does not
        // disturb the iteration; one onNodeChanged follows instead of one event per property.
        for (String property : getPropertiesNames()) {
            props.remove(property);
            node.getValue().remove(createFullKey(property));
        }
        listener.onNodeChanged(node);
    }

    private void setValue(String propertyPath, Object v) {
        props.setAll(Collections.singletonMap(propertyPath, StorageValue.of(v)));
        node.getValue().set(createFullKey(propertyPath), StorageValue.of(v));
        listener.onNodePropertyChanged(node, propertyPath, v);
    }

    private String createFullKey(String propertyPath) {
        // Root nodes (null or empty name) use the path as is; otherwise, e.g. nodeName grid and
        // path width give grid.width.
        return Strings.isNullOrEmpty(nodeName) ? propertyPath : nodeName + "." + propertyPath;
    }

}
