package ru.ralvotec.abi.workspace.gwt.client.settings;

import ru.ralvotec.common.gwt.client.storage.StorageEntry;

/**
 * Слушатель изменений узлов настроек
 */
interface PreferencesNodeListener {

    /**
     * Вызывается, когда обновлён узел
     * 
     * @param node
     */
    public void onNodeChanged(StorageEntry node);

    /**
     * Вызывается, когда какое-то свойство обновлено в узле
     * 
     * @param node
     * @param propertyPath 
     * @param value 
     */
    public void onNodePropertyChanged(StorageEntry node, String propertyPath, Object value);

    /**
     * Вызывается, когда какое-то свойство удалено в узле
     * 
     * @param node
     * @param propertyPath
     */
    public void onNodePropertyRemoved(StorageEntry node, String propertyPath);
}
