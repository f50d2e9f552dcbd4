package ru.ralvotec.abi.modules.stimate.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Two interface kinds, code 0 for a visual section and code 1 for a module, each with a Russian
 * note. A static map turns a stored code back into a constant or its note.
 */
public enum InterfaceKind {
    UI(0, "Визуальная секция"),
    Module(1, "Модуль");   

    private static final Map<Integer, InterfaceKind> enumByValue = new HashMap<Integer, InterfaceKind>();

    static {
        for (InterfaceKind enums : values()) {
            enumByValue.put(enums.value, enums);
        }
    }

    /**
     * HashMap.get returns null for any code other than 0 or 1.
     */
    public static InterfaceKind forValue(int value) {
        return enumByValue.get(value);
    }

    /**
     * A null code gives the fixed "unknown type" text instead of a lookup.
     */
    public static String noteForValue(Integer value) {
        if (value == null)
            return "Неизвестный тип";
        return enumByValue.get(value).note();
    }

    private int value;
    private String note;

    InterfaceKind(int value, String note) {
        this.value = value;
        this.note = note;
    }

    public int getValue() {
        return value;
    }

    public String note() {
        return note;
    }
}
