/*
 * Gives access to one named preference node, either loaded from a PreferencesStorage or supplied
 * ready-made. It resets the stored node when its saved __version differs from the expected one.
 * load must have completed before any accessor is used, because every accessor delegates to node,
 * which is null until then for the storage-based constructors. The accessors simply forward to
 * that node, so their behaviour, including persistence, is that of the node.
 */
package ru.ralvotec.abi.workspace.gwt.client.settings;

import java.util.List;

import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.gwt.shared.future.FutureImpl;

/**
 * Фасад, позволяющий отдельно хранить настройки определённой сущности
 */
public class SingleNodePreferencesFacade {

    /**
     * Property inside the node holding the settings version; a node without it is treated as
     * version 1.
     */
    private static final String NODE_VERSION_PROPERTY = "__version";

    private final PreferencesStorage storage;
    private final String nodeKey;
    private final int version;
    private PreferencesNode node;

    /**
     *
     * @param scope скоуп, из которого нужно взять хранилище настроек
     * @param nodeName имя самого узла
     * @param version версия набора настроек. Если сохранённая в узле версия не совпадает с указанной -
     * узел будет удалён и создан заново с новой версией.
     */
    public SingleNodePreferencesFacade(String scope, String nodeName, int version) {
        // ClientPreferences.get is synchronous, so the preferences storage for this scope must
        // already be opened, otherwise it throws IllegalStateException.
        this(ClientPreferences.get(scope), nodeName, version);
    }

    public SingleNodePreferencesFacade(PreferencesStorage storage, String nodeName, int version) {
        this.nodeKey = nodeName;
        this.storage = storage;
        this.version = version;
    }

    /**
     * Создаёт фасад над уже подготовленным узлом настроек
     * @param node узел настроек
     */
    public SingleNodePreferencesFacade(PreferencesNode node) {
        this.node = node;
        this.nodeKey = null;
        this.storage = null;
        // The version comes from the node itself, defaulting to 1, so a mismatch can never arise
        // for this form.
        this.version = node.getInteger(NODE_VERSION_PROPERTY, 1);
    }

    /**
     * Загружает узел настроек из хранилища.
     */
    public Future<Void> load() {
        // Already set by the node constructor or an earlier load, so nothing is fetched again.
        if (node != null) {
            return FutureImpl.empty();
        }
        return storage.whenReady()
                .flatMap(s -> s.get(nodeKey)
                .flatMap(r -> {
                    if (r == null) {
                        return FutureImpl.of(r);
                    }

                    // E.g. expected version 2 and a stored node without __version: it reads as 1,
                    // so the node is removed, fetched again as an empty node and stamped with 2
                    // before being kept.
                    final int version = r.getInteger(NODE_VERSION_PROPERTY, 1);
                    if (version == this.version) {
                        return FutureImpl.of(r);
                    }
                    // Chained with flatMap so the re-read runs only after the removal's future
                    // completes.
                    return s.remove(nodeKey)
                            .flatMap(r2 -> s.get(nodeKey)
                            .flatMap(r3 -> {
                                // This set goes through the node's listener and so writes the
                                // entry with the new version to storage.
                                r3.set(NODE_VERSION_PROPERTY, this.version);
                                return FutureImpl.of(r3);
                            }));

                })
                .flatMap(r -> {
                    // Only here does a storage-backed facade get its node; a null result is stored
                    // as is.
                    node = r;
                    return FutureImpl.empty();
                })
                );
    }

    public String get(String propertyPath) {
        return node.get(propertyPath);
    }

    public String get(String propertyPath, String defaultValue) {
        return node.get(propertyPath, defaultValue);
    }

    public Integer getInteger(String propertyPath) {
        return node.getInteger(propertyPath);
    }

    public Integer getInteger(String propertyPath, Integer defaultValue) {
        return node.getInteger(propertyPath, defaultValue);
    }

    public Boolean getBoolean(String propertyPath) {
        return node.getBoolean(propertyPath);
    }

    public Boolean getBoolean(String propertyPath, Boolean defaultValue) {
        return node.getBoolean(propertyPath, defaultValue);    
    }

    public Double getDouble(String propertyPath) {
        return node.getDouble(propertyPath);
    }

    public Double getDouble(String propertyPath, Double defaultValue) {
        return node.getDouble(propertyPath, defaultValue);
    }

    public PreferencesNode getObject(String propertyPath) {
        return node.getObject(propertyPath);
    }

    public void set(String propertyPath, String value) {
        node.set(propertyPath, value);
    }

    public void set(String propertyPath, int value) {
        node.set(propertyPath, value);
    }

    public void setInteger(String propertyPath, Integer value) {
        node.setInteger(propertyPath, value);
    }

    public void set(String propertyPath, boolean value) {
        node.set(propertyPath, value);
    }

    public void setBoolean(String propertyPath, Boolean value) {
        node.setBoolean(propertyPath, value);
    }

    public void set(String propertyPath, Object value) {
        node.set(propertyPath, value);
    }

    public void set(String propertyPath, double value) {
        node.set(propertyPath, value);
    }

    public void setDouble(String propertyPath, Double value) {
        node.setDouble(propertyPath, value);
    }

    public List<String> getPropertiesNames() {
        return node.getPropertiesNames();
    }

    public boolean hasProperty(String propertyName) {
        return node.hasProperty(propertyName);
    }

    public void remove(String propertyPath) {
        node.remove(propertyPath);
    }

    /**
     * Возвращает настройки, как объект
     */
    public PreferencesNode getNode() {
        // Null until load has completed for a storage-based facade.
        return node;
    }
}
