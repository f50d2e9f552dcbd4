package ru.ralvotec.abi.modules.stimate.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter data types, each with an integer code from 0 to 18 and a display note in Russian. A
 * static map from code to constant lets stored integer codes be turned back into constants or
 * notes.
 */
public enum DefaultParamSetDataType {
    Param_Money(0, "Денежный"),
    Param_Percent(1, "Процент"),
    Param_Days(2, "Дни"),
    Param_Hours(3, "Часы"),
    Param_Date(4, "Календарь"),
    Param_Integer(5, "Целое"),
    Param_Float(6, "Дробное"),
    Param_Str008(7, "Строка_8"),
    Param_Str016(8, "Строка_16"),
    Param_Str032(9, "Строка_32"),
    Param_Str064(10, "Строка_64"),
    Param_Str128(11, "Строка_128"),
    Param_Str256(12, "Строка_256"),
    Param_Check(13, "Да/нет"),
    Param_HandBook(14, "Справочник"),
    Param_PickList(15, "Список"),
    Param_CheckList(16, "Множество"),
    Param_Quantity(17, "Количество"),
    Param_Color(18,"Цвет")
    ;


    /**
     * Filled in the static block below. An enum's static initializers run after all constants are
     * built, so values() is complete by then.
     */
    private static final Map<Integer, DefaultParamSetDataType> enumByValue = new HashMap<Integer, DefaultParamSetDataType>();

    static {
        for (DefaultParamSetDataType enums : values()) {
            enumByValue.put(enums.value, enums);
        }
    }

    /**
     * HashMap.get returns null for a code with no constant, for example 19.
     */
    public static DefaultParamSetDataType forValue(int value) {
        return enumByValue.get(value);
    }

    /**
     * A null code returns the fixed "unknown type" text. Any other code is looked up in the map
     * and its note is returned.
     */
    public static String noteForValue(Integer value) {
        if (value == null)
            return "Неизвестный тип";
        return enumByValue.get(value).note();
    }

    private int value;
    private String note;

    DefaultParamSetDataType(int value, String note) {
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
