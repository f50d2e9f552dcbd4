/*
 * Formats byte and int arrays as upper-case hex for log messages; a null array gives the text
 * null.
 */
package ru.ZalteVio.JCP.tools;

/** Шестнадцатеричная запись массивов для журнала. */
public final class HexString {

    private HexString() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift undoes sign extension: byte -1 gives 15 and 15, i.e. ff,
            // upper-cased to FF.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static String toHex(int[] ints) {
        if (ints == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(ints.length * 9);
        for (int i = 0; i < ints.length; i++) {
            // e.g. {1, -1} gives "00000001 FFFFFFFF".
            sb.append(i == 0 ? "" : " ").append(String.format("%08X", ints[i]));
        }
        return sb.toString();
    }
}
