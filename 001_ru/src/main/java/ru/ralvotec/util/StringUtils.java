/*
 * All methods are static and share only the HEX table, and the private constructor stops
 * instances. Hex output is upper case, while hex input is accepted in either case.
 */
package ru.ralvotec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Строковые утилиты: шестнадцатеричная запись байт, склейка через разделитель,
 * форма слова после числа, строки в потоки и обратно (UTF-8).
 */
public final class StringUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringUtils() {
	}

	public static String byteArrayToHexString(byte[] bytes) {
		// Two chars per byte. For 0xFF, (b >> 4) sign-extends to -1 and & 0xF keeps 15, so both
		// digits are 'F'. An empty array gives an empty string.
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			out[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(out);
	}

	public static byte[] hexStringToByteArray(String hex) {
		// Surrounding whitespace is dropped before the length check, so " 0a1B " gives {0x0A,
		// 0x1B}.
		String s = hex.trim();
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Нечётное число шестнадцатеричных цифр: " + s.length());
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Не шестнадцатеричная цифра в позиции " + (2 * i));
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** first и second через separator; пустая часть разделителя не получает. */
	public static String concat(String first, String second, String separator) {
		// When both parts are null or empty, second is returned as it is, so the result can be
		// null.
		if (first == null || first.isEmpty()) {
			return second;
		}
		if (second == null || second.isEmpty()) {
			return first;
		}
		return first + separator + second;
	}

	/** Форма слова после числа n: 1 секунда, 2 секунды, 5 секунд (11-14 - "many"). */
	public static String getNumberSubscriptionCase(long n, String one, String few, String many) {
		// Examples: 1, 21 and 101 give one; 3 and 24 give few; 0, 5, 12 and 112 give many, because
		// a mod100 of 11 to 14 is tested before mod10. Negative n uses its absolute value.
		long abs = Math.abs(n);
		long mod100 = abs % 100;
		long mod10 = abs % 10;
		if (mod100 >= 11 && mod100 <= 14) {
			return many;
		}
		if (mod10 == 1) {
			return one;
		}
		if (mod10 >= 2 && mod10 <= 4) {
			return few;
		}
		return many;
	}

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String fromOutputStream(OutputStream out) {
		if (out instanceof ByteArrayOutputStream) {
			return new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.UTF_8);
		}
		// A null out also ends here, with a NullPointerException from getClass().
		throw new IllegalArgumentException("Не ByteArrayOutputStream: " + out.getClass().getName());
	}
}
