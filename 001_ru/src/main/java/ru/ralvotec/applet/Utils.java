package ru.ralvotec.applet;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/*
 * Утилиты
 */
public class Utils {

	/**
	 * Декодирование из BASE64
	 * @param input - закодированная строка
	 * @return байтовый массив
	 */
	public static byte[] base64Decode(final String input) {
		return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
			public byte[] run() {
				try {
					return new BASE64Decoder().decodeBuffer(input);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Кодирование в BASE64
	 * @param input - байтовый массив для кодирования
	 * @return закодированная строка
	 */
	public static String base64Encode(final byte[] input) {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				return new BASE64Encoder().encode(input);
			}
		});
	}

}
