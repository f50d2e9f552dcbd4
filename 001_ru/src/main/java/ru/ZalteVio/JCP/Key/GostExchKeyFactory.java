package ru.ZalteVio.JCP.Key;

import java.security.Key;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Фабрика ключей для ключей обмена.
 */
public class GostExchKeyFactory
		extends GostKeyFactory {

	/**
	 * Создание закрытого ключа обмена из спецификации закрытого ключа.
	 *
	 * @param keySpec спецификация закрытого ключа.
	 * @return закрытый ключ.
	 * @exception InvalidKeySpecException если спецификация ключа недопустимая.
	 */
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		JCPLogger.enter();
		// Only a PrivateKeyInterface is accepted, and the exception carries no message.
		if (!(keySpec instanceof PrivateKeyInterface)) {
		    InvalidKeySpecException e = new InvalidKeySpecException();
		    JCPLogger.thrown(e);
			throw e;
		}
		PrivateKey result = null;
		try {
			// The constructor runs GostExchPrivateKey.checkParams, which accepts only OID_98 or
			// OID_99.
			result = new GostExchPrivateKey(
					(PrivateKeyInterface) keySpec);
		}
		catch (InvalidKeySpecException e) {
			JCPLogger.error(e.getMessage(), e);
			throw e;
		}
		JCPLogger.exit();
		return result;
	}

	/**
	 * Возвращение спецификации открытого ключа или закрытого ключа обмена.
	 *
	 * @param key ключ, используемый для получения спецификации.
	 * @param keySpec класс запрашиваемой спецификации.
	 * @return спецификация ключа.
	 * @exception InvalidKeySpecException если ключ или запрашиваемая спецификация не поддерживаются.
	 */
	@Override
	protected KeySpec engineGetKeySpec(Key key, Class keySpec)
			throws InvalidKeySpecException {
		JCPLogger.enter();
		KeySpec result;
		// A public key is served for a requested PublicKeyInterface type that its spec is. A plain
		// GostPrivateKey that is not an exchange key falls through to the exception.
		if (key instanceof GostPublicKey &&
				PublicKeyInterface.class.isAssignableFrom(keySpec) &&
				keySpec.isInstance(((GostPublicKey) key).getSpec())) {
			// Returns the spec held by the key itself, not a copy.
			result = ((GostPublicKey) key).getSpec();
		}
		else if (key instanceof GostExchPrivateKey &&
				PrivateKeyInterface.class.isAssignableFrom(keySpec)) {
			// Returns the stored spec object itself, not a copy; see
			// GostPrivateKey.copyPrivateSpec for a cloned one.
			result = ((GostExchPrivateKey) key).getSpec();
		}
		else {
		    InvalidKeySpecException e = new InvalidKeySpecException();
		    JCPLogger.thrown(e);
			throw e;
		}
		JCPLogger.exit();
		return result;
	}

}
