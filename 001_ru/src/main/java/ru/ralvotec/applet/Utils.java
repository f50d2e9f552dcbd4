package ru.ralvotec.applet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;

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
					return Base64.getMimeDecoder().decode(input);
				} catch (IllegalArgumentException e) {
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
				return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(input);
			}
		});
	}

}
