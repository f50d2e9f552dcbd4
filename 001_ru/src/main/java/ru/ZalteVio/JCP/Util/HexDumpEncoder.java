/*
 * Renders bytes as a text dump with 16 bytes per line: a four-digit hex offset, the byte values in
 * hex with an extra space after the eighth, then the printable ASCII characters with dots for the
 * rest. The ByteBuffer and String forms both feed the byte-array form. That form builds the whole
 * dump in memory and writes it in one call.
 */
package ru.ZalteVio.JCP.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Шестнадцатеричный дамп: смещение, 16 байт в строке и их печатные символы. */
public class HexDumpEncoder {

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        // duplicate() shares content but has its own position, so reading here leaves the caller's
        // buffer position unchanged. Only the bytes from position to limit are dumped.
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        encodeBuffer(bytes, out);
    }

    public void encodeBuffer(byte[] bytes, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < bytes.length; off += 16) {
            sb.append(String.format("%04X: ", off));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < bytes.length) {
                    int v = bytes[i] & 0xFF;
                    sb.append(String.format("%02X ", v));
                    text.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
                } else {
                    // Blank padding keeps the text column aligned on a short last line. For
                    // example, 20 bytes give a full line at 0000 and a line at 0010 with 4 values
                    // and 12 blanks; empty input writes zero bytes.
                    sb.append("   ");
                }
                if (i == off + 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public String encodeBuffer(byte[] bytes) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            encodeBuffer(bytes, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }
}
