/*
 * Lists three entity change actions with fixed integer codes 0, 1 and 2, each overriding toString
 * to give a Russian label. A static block indexes every constant by its code, so forValue can turn
 * a stored code back into the constant.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums;

import java.util.HashMap;
import java.util.Map;

public enum EntityActionType {

    /**
     * Вставка объекта
     */
    Insert(0) {
        @Override
        public String toString() {
            return "Вставка";
        }
    },

    /**
     * Удаление объекта
     */
    Delete(1) {
        @Override
        public String toString() {
            return "Удаление";
        }
    },

    /**
     * Обновление объекта
     */
    Update(2) {
        @Override
        public String toString() {
            return "Обновление";
        }
    }
    ;

    private final int value;

    private static final Map<Integer, EntityActionType> enumByValue;

    static {
        enumByValue = new HashMap<Integer, EntityActionType>(values().length);
        for (EntityActionType enums : values()) {
            enumByValue.put(enums.value, enums);
        }
    }

    EntityActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code other than 0, 1 or 2 gives null.
     */
    public static EntityActionType forValue(int value) {
        return enumByValue.get(value);
    }
}
