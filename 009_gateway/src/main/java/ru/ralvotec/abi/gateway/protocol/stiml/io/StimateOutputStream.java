/*
 * Encodes numbers and strings in the little-endian, length-prefixed form that StimateInputStream
 * reads back. Every number goes through writeLittleEndian, which fills the shared 8-byte buffer
 * and then writes its first size bytes. Because that buffer is shared, one instance must not be
 * written from two threads at once.
 */
package ru.ralvotec.abi.gateway.protocol.stiml.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the primitive values read by {@link StimateInputStream}: little-endian numbers and
 * length-prefixed strings.
 */
public class StimateOutputStream extends FilterOutputStream {

	/**
	 * Scratch space for one number; eight bytes fit the widest value, a long or the bits of a
	 * double.
	 */
	private final byte[] buffer = new byte[8];

	public StimateOutputStream(OutputStream out) {
		super(out);
	}

	public void writeByte(byte b) throws IOException {
		out.write(b);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeShort(short value) throws IOException {
		writeLittleEndian(value, 2);
	}

	public void writeInt(int value) throws IOException {
		writeLittleEndian(value, 4);
	}

	public void writeLong(long value) throws IOException {
		writeLittleEndian(value, 8);
	}

	public void writeDouble(double value) throws IOException {
		writeLong(Double.doubleToLongBits(value));
	}

	public void writeAnsiString(String value) throws IOException {
		writeString(value, StimateInputStream.ANSI_CHARSET);
	}

	/**
	 * Writes the byte length of the encoded string (-1 for null) and then its bytes.
	 */
	public void writeString(String value, Charset charset) throws IOException {
		// Null is written as length -1 with no bytes. An empty string is written as length 0, so
		// the reader can tell the two apart.
		if (value == null) {
			writeInt(-1);
			return;
		}
		// The prefix is the encoded byte count, not the char count: "я" takes 2 bytes in UTF-8 but
		// 1 in cp1251.
		byte[] bytes = value.getBytes(charset);
		writeInt(bytes.length);
		writeBytes(bytes, 0, bytes.length);
	}

	/**
	 * Passes the whole range to the wrapped stream in one call; FilterOutputStream's own version
	 * would write it byte by byte.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	private void writeLittleEndian(long value, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			// Byte i takes bits 8*i to 8*i+7, lowest first, so writeInt(0x01020304) emits 04 03 02
			// 01. Only the low size bytes of the widened value are kept, so an int -1 gives FF FF
			// FF FF.
			buffer[i] = (byte) (value >>> (8 * i));
		}
		out.write(buffer, 0, size);
	}
}
