package ru.ralvotec.abi.workspace.gwt.client.settings;

import java.util.List;

import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Узел настроек. Имеет строковый ключ и имеет возможность выбрать значение
 * для строкового пути. Читаются данные, которые были в узле в момент вызова метода.
 */
public interface PreferencesNode {

    /**
     * Возвращает значение по указанному пути, если оно существует
     *
     * @param propertyPath
     * @return Значение как строку
     */
    public String get(String propertyPath);

    /**
     * Returns defaultValue when the stored value is missing.
     */
    public default String get(String propertyPath, String defaultValue) {
        return SafeUtils.safeGet(get(propertyPath), defaultValue);
    }

    public Integer getInteger(String propertyPath);

    public default Integer getInteger(String propertyPath, Integer defaultValue) {
        return SafeUtils.safeGet(getInteger(propertyPath), defaultValue);
    }

    /**
     * A null value is stored through the Object overload, so the key is written with null rather
     * than removed.
     */
    public default void setInteger(String propertyPath, Integer value) {
        if (value == null) {
            set(propertyPath, (Object) null);
        } else {
            set(propertyPath, value.intValue());
        }
    }

    public Boolean getBoolean(String propertyPath);

    public default Boolean getBoolean(String propertyPath, Boolean defaultValue) {
        return SafeUtils.safeGet(getBoolean(propertyPath), defaultValue);
    }

    public default void setBoolean(String propertyPath, Boolean value) {
        if (value == null) {
            set(propertyPath, (Object) null);
        } else {
            set(propertyPath, value.booleanValue());
        }
    }

    public Double getDouble(String propertyPath);

    public default Double getDouble(String propertyPath, Double defaultValue) {
        return SafeUtils.safeGet(getDouble(propertyPath), defaultValue);
    }

    public default void setDouble(String propertyPath, Double value) {
        if (value == null) {
            set(propertyPath, (Object) null);
        } else {
            set(propertyPath, value.doubleValue());
        }
    }

    /**
     * Возвращает значение по указанному пути, как обьект. Если такого значения нет - то будет
     * возвращён NULL
     * 
     * @param propertyPath путь
     * @return Обьект, созданный по указанному пути. Если такого пути нет - вернёт NULL.
     */
    public PreferencesNode getObject(String propertyPath);

    /**
     * Добавляем или заменяем значение для указанного ключа
     *
     * @param propertyPath
     * @param value
     */
    public void set(String propertyPath, String value);

    /**
     * Добавляем или заменяем значение для указанного ключа
     *
     * @param propertyPath
     * @param value
     */
    public void set(String propertyPath, int value);

    /**
     * Добавляем или заменяем значение для указанного ключа
     *
     * @param propertyPath
     * @param value
     */
    public void set(String propertyPath, double value);

    /**
     * Добавляем или заменяем значение для указанного ключа
     *
     * @param propertyPath
     * @param value
     */
    public void set(String propertyPath, boolean value);

    /**
     * Добавляем или заменяем значение для указанного ключа
     *
     * @param propertyPath
     * @param value
     */
    public void set(String propertyPath, Object value);

    /**
     * Removing a property also notifies the storage listener, which persists the whole entry.
     */
    public void remove(String propertyPath);

    public List<String> getPropertiesNames();

    public boolean hasProperty(String propertyName);

    public void clear();

    /**
     * Returns the shared null object, which reads as empty and ignores writes.
     */
    public static PreferencesNode noOp() {
        return NoOpPreferencesNode.INSTANCE;
    }
}
