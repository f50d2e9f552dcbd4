package ru.ZalteVio.JCP.Key;

import java.security.spec.InvalidKeySpecException;

import ru.ZalteVio.JCP.params.AlgIdSpec;

/**
 * Закрытый ключ для ключа обмена.
 */
public class GostExchPrivateKey
		extends GostPrivateKey {

	/**
	 * Создание экземпляра закрытого ключа.
	 * @param key исходный ключ.
	 * @exception InvalidKeySpecException исключение возникает если, ключ недопустимый.
	 */
	public GostExchPrivateKey(PrivateKeyInterface key)
			throws InvalidKeySpecException {
		super(key);
	}

	/**
	 * Проверка идентификатора параметров ключа обмена.
	 * @param keySpec проверяемый ключ.
	 * @exception InvalidKeySpecException исключение возникает, если параметры ключа
	 * не являются допустимыми параметрами ключа обмена.
	 */
	@Override
	protected void checkParams(PrivateKeyInterface keySpec)
			throws InvalidKeySpecException {
		// This overrides the base rule: exchange keys need OID_98 or OID_99, so OID_19/OID_20 keys
		// are rejected here.
		if (!keySpec.getParams().getOID().equals(AlgIdSpec.OID_98) &&
				!keySpec.getParams().getOID().equals(AlgIdSpec.OID_99)) {
			// The message key is NOT_DEGREE_PARAM, unlike the NOT_ELLIPTIC_PARAM used by the base
			// check.
			throw new InvalidKeySpecException(bundle.getString(
					NOT_DEGREE_PARAM));
		}
	}

	/**
	 * Возвращение строки, представляющей ключ.
	 * @return строка, представляющая ключ.
	 */
	@Override
	public String toString() {
		return "ZalteVio Gost Exchange PrivateKey with parameters:" +
				keySpec.getParams().getOID();
	}

	/**
	 * Возвращения имени алгоритма ключа.
	 * @return алгоритм ключа.
	 */
	@Override
	public String getAlgorithm() {
		// Differs from the base "GOST3410", so exchange keys can be told apart by algorithm name.
		return "GOST3410DH";
	}

}
