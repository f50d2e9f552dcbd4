package ru.ralvotec.crypto.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import ru.ZalteVio.JCP.JCP;

/**
 * Общие операции для CMS-подписи и её проверки.
 */
public class CMStools {

	/**
	 * Хэш данных по алгоритму JCP (например, GOST3411).
	 *
	 * @param data данные
	 * @param digestAlgorithm имя алгоритма хэширования
	 * @return значение хэша
	 */
	public static byte[] digestm(byte[] data, String digestAlgorithm) throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(digestAlgorithm, JCP.PROVIDER_NAME).digest(data);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(String.format("Криптопровайдер [%s] не зарегистрирован", JCP.PROVIDER_NAME), e);
		}
	}
}
