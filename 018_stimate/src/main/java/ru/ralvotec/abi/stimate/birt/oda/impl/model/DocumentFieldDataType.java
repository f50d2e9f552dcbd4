/*
 * Enumerates document field types, each with an integer value and a display label, and looks a
 * constant up by value through a map filled in a static block. Unmatched values fall back to
 * Unknown, and noteForValue also treats null as Unknown.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl.model;

import java.util.HashMap;
import java.util.Map;

public enum DocumentFieldDataType {
    Unknown(-1, "Неизвестный"),
    Money(0, "Денежный"),
    String(1, "Строковый"),
    Integer(2, "Целый"),
    Fractional(3, "Дробный"),
    Logical(4, "Логический"),
    RefBook(5, "Справочник"),
    Date(6, "Дата"),
    List(7, "Список"),
    Multiplicity(8, "Множество"),
    Dimensionless(9, "Безразмерный"),
    StringRef(10, "СсылкаНаСтроку"),
    Amount(11, "Количество"),
    ModuleClass(12, "КлассМодуля"),
    Timestamp(13, "ДатаИВремя")
    ;

    /**
     * This map must be declared above the static block, because the block runs after it in textual
     * order and fills it. Each value must stay unique, or a later constant overwrites an earlier
     * one.
     */
    private static final Map<Integer, DocumentFieldDataType> enumByValue = new HashMap<>();

    public static DocumentFieldDataType forValue(int value) {
        DocumentFieldDataType t = enumByValue.get(value);
        return t == null ? Unknown : t;
    }

    public static String noteForValue(Integer value) {
        if (value == null)
            return Unknown.note();

        return forValue(value).note();
    }

    static {
        for (DocumentFieldDataType enums : values()) {
            enumByValue.put(enums.value, enums);
        }
    }

    private int value;
    private String note;

    DocumentFieldDataType(int value, String note) {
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
