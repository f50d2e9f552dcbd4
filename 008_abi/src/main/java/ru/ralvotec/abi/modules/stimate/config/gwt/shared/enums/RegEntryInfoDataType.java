/*
 * Maps integer codes 0 to 8 to registry entry data types with Russian notes, indexing every
 * constant by its code in a static map. forValue returns null for an unknown code. noteForValue
 * falls back to UNKNOWN's note instead, so a label lookup never yields null.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums;

import java.util.HashMap;
import java.util.Map;

public enum RegEntryInfoDataType {
    UNKNOWN(0,  "Неизвестный тип"),
    INTEGER(1,  "Целое число"),
    FLOAT(2,    "Дробное число"),
    STRING(3,   "Текстовое значение"),
    BOOLEAN(4,  "Логическое значение"),
    BINARY(5,   "Бинарные данные"),
    TABLE(6,    "Таблица"),
    PROGRAM(7,  "Программа"),
    ICON(8,     "Картинка");

    private static final Map<Integer, RegEntryInfoDataType> enumByValue;

    static {
        enumByValue = new HashMap<Integer, RegEntryInfoDataType>();
        for (RegEntryInfoDataType enums : RegEntryInfoDataType.values()) {
            enumByValue.put(enums.value, enums);
        }
    }

    public static RegEntryInfoDataType forValue(int value) {
        return enumByValue.get(value);
    }

    /**
     * Example: noteForValue(3) gives STRING's note. noteForValue(null) and noteForValue(42) both
     * give UNKNOWN's note, and so does 0, since that is UNKNOWN's own code.
     */
    public static String noteForValue(Integer value) {
        if (value == null) {
            return UNKNOWN.note();
        }
        RegEntryInfoDataType type = enumByValue.get(value);
        return type == null ? UNKNOWN.note() : type.note();
    }

    private final int value;
    private final String note;

    RegEntryInfoDataType(int _value, String _note) {
        value = _value;
        note = _note;
    }

    public int getValue() {
        return value;
    }

    public String note() {
        return note;
    }

}
