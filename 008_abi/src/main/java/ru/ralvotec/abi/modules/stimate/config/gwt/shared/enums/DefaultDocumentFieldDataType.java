/*
 * Maps integer codes 0 to 13 to document field data types, each paired with a Russian display
 * note. A static block fills a lookup map from each constant's code but leaves out Money, so
 * forValue(0) and noteForValue(0) both return null even though Money carries code 0. Callers pass
 * a stored code to forValue to get the constant, or to noteForValue to get its label. Codes not in
 * the map give null rather than an exception.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Типы полей документа по умолчанию.
 */
public enum DefaultDocumentFieldDataType {
    Money     (0, "Денежный"),
    String    (1, "Строковый"),
    Integer   (2, "Целый"),
    Fractional(3, "Дробный"),
    Logical   (4, "Логический"),
    RefBook   (5, "Справочник"),
    Date      (6, "Дата"),
    List      (7, "Список"),
    Multiplicity (8, "Множество"),
    Dimensionless (9, "Безразмерный"),
    StringRef   (10, "СсылкаНаСтроку"),
    Amount      (11, "Количество"),
    ModuleClass (12, "КлассМодуля"),
    DateTime    (13, "ДатаИВремя");

    private static final Map<Integer, DefaultDocumentFieldDataType> enumByValue;

    static {
        enumByValue = new HashMap<Integer, DefaultDocumentFieldDataType>();
        for (DefaultDocumentFieldDataType enums : DefaultDocumentFieldDataType.values()) {
            // Money не регистрируется для поиска по значению
            if (enums != DefaultDocumentFieldDataType.Money) {
                enumByValue.put(enums.value, enums);
            }
        }
    }

    /**
     * Returns null for 0 and for any code outside 1 to 13, so callers must handle a null result.
     */
    public static DefaultDocumentFieldDataType forValue(int value) {
        return enumByValue.get(value);
    }

    /**
     * A null code returns null before the lookup; otherwise the result is the matching note, or
     * null when the code is not registered.
     */
    public static String noteForValue(Integer value) {
        if (value == null) {
            return null;
        }
        DefaultDocumentFieldDataType type = enumByValue.get(value);
        return type != null ? type.note() : null;
    }

    private int value;
    private String note;

    DefaultDocumentFieldDataType(int _value, String _note) {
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
