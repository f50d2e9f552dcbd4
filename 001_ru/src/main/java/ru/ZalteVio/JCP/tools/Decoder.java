/*
 * Decodes Base64 with the MIME decoder, which skips characters outside the alphabet, and turns its
 * IllegalArgumentException into IOException.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.util.Base64;

/** Декодирование Base64; переносы строк и пробелы пропускаются. */
public class Decoder {

    public byte[] decodeBuffer(String data) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data", e);
        }
    }
}
