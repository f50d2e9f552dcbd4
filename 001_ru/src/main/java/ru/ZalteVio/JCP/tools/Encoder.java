package ru.ZalteVio.JCP.tools;

import java.util.Base64;

/** Кодирование Base64 (без переносов строк). */
public class Encoder {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
