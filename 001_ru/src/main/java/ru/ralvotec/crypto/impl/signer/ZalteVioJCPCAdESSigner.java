/*
 * Builds CAdES signatures. Both public methods pick a signature type and hand off to one private
 * method. That method turns on CRL distribution point checking, pairs each private key with the
 * certificate chain at the same index, adds every pair as a signer, and signs the data once for
 * all signers.
 */
package ru.ralvotec.crypto.impl.signer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * Создание подписей CAdES с использованием КриптоПро
 */
public class ZalteVioJCPCAdESSigner 
{
	
	public static byte[] createCAdES_BES(
			final byte[] data, 
			PrivateKey[] privateKey, 
			Collection<X509Certificate>[] certChain, 
			boolean detached
			)
			throws CAdESException 
	{
		// BES passes null as the timestamp service URL.
		return createCAdES(data, privateKey, certChain, detached, CAdESType.CAdES_BES, null);
	}

	public static byte[] createCAdES_XLongType1(
			final byte[] data, 
			PrivateKey[] privateKey, 
			Collection<X509Certificate>[] certChain, 
			boolean detached,
			final String tsaUrl
			)
			throws CAdESException 
	{
		return createCAdES(data, privateKey, certChain, detached, CAdESType.CAdES_X_Long_Type_1, tsaUrl);
	}
	
	private static byte[] createCAdES(
			final byte[] data, 
			PrivateKey[] privateKey, 
			Collection<X509Certificate>[] certChain, 
			boolean detached,
			Integer type, 
			final String tsaUrl
			)
			throws CAdESException 
	{
		// These system properties are JVM-wide and are set again on every call, so they also
		// affect other code in the process.
		System.setProperty("ru.ZalteVio.reprov.enableCRLDP", "true");
		System.setProperty("com.sun.security.enableCRLDP", "true");
		System.setProperty("com.ibm.security.enableCRLDP", "true");

		// каждому ключу должна соответствовать своя цепочка сертификатов
		if (privateKey.length != certChain.length) {
			// Mismatched counts, e.g. two keys with one chain, return null rather than throwing.
			return null;
		}

		// Создаем цепочки подписчиков
		//
		CAdESSignature cadesSignature = new CAdESSignature(detached);
		// Key i is paired with chain i. Empty arrays pass the check above and add no signers.
		for (int i = 0; i < privateKey.length; i++) {
			// Добавляем закрытый ключ и цепочку сертификатов с заданным типом подписи
			//
			cadesSignature.addSigner(privateKey[i], certChain[i], type, tsaUrl);
		}

		// Выполняем подпись и кодирование
		//
		return cadesSignature.sign(data);
	}
}
