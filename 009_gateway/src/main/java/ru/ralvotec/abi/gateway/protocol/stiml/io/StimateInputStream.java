package ru.ralvotec.abi.gateway.protocol.stiml.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the primitive values of the Stimate binary formats (STIML, .trs, ABL text): numbers in
 * little-endian byte order, strings as a 32-bit byte length (-1 for null) followed by the bytes,
 * cp1251 for "ansi" strings. Counts the bytes read, see {@link #getPosition()}.
 */
public class StimateInputStream extends FilterInputStream {

	public static final Charset ANSI_CHARSET = Charset.forName("cp1251");

	private final byte[] buffer = new byte[8];
	private long position;

	public StimateInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Number of bytes read so far.
	 */
	public long getPosition() {
		return position;
	}

	public byte readByte() throws IOException {
		readBytes(buffer, 0, 1);
		return buffer[0];
	}

	/**
	 * Reads exactly len bytes, failing with EOFException when the stream ends first.
	 */
	public void readBytes(byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(b, off + done, len - done);
			if (n < 0) {
				throw new EOFException("Неожиданный конец потока: прочитано " + done + " байт из " + len);
			}
			done += n;
		}
		position += len;
	}

	public byte[] readBytes(int len) throws IOException {
		byte[] result = new byte[len];
		readBytes(result, 0, len);
		return result;
	}

	public short readShort() throws IOException {
		return (short) readLittleEndian(2);
	}

	public int readInt() throws IOException {
		return (int) readLittleEndian(4);
	}

	public long readLong() throws IOException {
		return readLittleEndian(8);
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readAnsiString() throws IOException {
		return readString(ANSI_CHARSET);
	}

	/**
	 * Reads a string written by {@link StimateOutputStream#writeString(String, Charset)}.
	 */
	public String readString(Charset charset) throws IOException {
		int len = readInt();
		if (len < 0) {
			return null;
		}
		return new String(readBytes(len), charset);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		position += skipped;
		return skipped;
	}

	private long readLittleEndian(int size) throws IOException {
		readBytes(buffer, 0, size);
		long result = 0;
		for (int i = size - 1; i >= 0; i--) {
			result = (result << 8) | (buffer[i] & 0xFF);
		}
		if (size < 8) {
			// sign-extend the shorter values
			int shift = 64 - size * 8;
			result = (result << shift) >> shift;
		}
		return result;
	}
}
