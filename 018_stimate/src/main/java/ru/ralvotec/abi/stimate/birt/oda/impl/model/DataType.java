/*
 * Enumerates value types with fixed integer codes and maps a code back to its constant through a
 * lookup table built once at class load.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl.model;

import java.util.HashMap;
import java.util.Map;

public enum DataType {
    Unknown(0),
    String(1),
    Integer(2),
    Double(3),
    Boolean(4),
    Date(5),
    Timestamp(6)
    ;

    final int code;

    private static final Map<Integer, DataType> enumByCode = new HashMap<>();
    static {
        for (DataType enums : values()) {
            enumByCode.put(enums.code, enums);
        }
    }

    DataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes with no constant, such as 7 or any negative value, return Unknown rather than null.
     */
    public static DataType forCode(int value) {
        DataType t = enumByCode.get(value);
        return t == null ? Unknown : t;
    }
}
