package ru.ZalteVio.JCP.Key;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.tools.SelfTester;

/**
 * Закрытый ключ.
 */
public class GostPrivateKey
		implements PrivateKey, SpecKey {

    public static final String BUNDLE_NAME = "ru.ZalteVio.JCP.Key.resources.key";
    /**
     * Loaded once with the default locale when the class initializes. Subclasses and the generator
     * share it for their messages.
     */
    public static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
    public static final String NOT_DEGREE_PARAM = "NotDegreeParam";
    public static final String NOT_ELLIPTIC_PARAM = "NotEllipticParam";
    public static final String NULL_PARAM = "NullParam";
    public static final String NOT_GOST_PARAM = "NotGostParam";
		
	/**
	 * Описание закрытого ключа.
	 */
	protected PrivateKeyInterface keySpec;

	/**
	 * Создание закрытого ключа.
	 * @param key значение ключа.
	 * @exception InvalidKeySpecException исключение возникает, если параметры ключа
	 * недопустимы.
	 */
	public GostPrivateKey(PrivateKeyInterface key)
			throws InvalidKeySpecException {
		// Virtual call from the constructor: the subclass override runs before keySpec is
		// assigned, so it must use only its argument. A null key fails with NullPointerException
		// here.
		checkParams(key);
		keySpec = key;
	}

	/**
	 * Проверка идентификатора параметров ключа.
	 * @param keySpec проверяемый ключ.
	 * @exception InvalidKeySpecException исключение возникает, если параметры ключа
	 * не являются допустимыми эллиптическими параметрами.
	 */
	protected void checkParams(PrivateKeyInterface keySpec)
			throws InvalidKeySpecException {
		// The base key accepts only OID_19 or OID_20.
		if (!keySpec.getParams().getOID().equals(AlgIdSpec.OID_19) &&
				!keySpec.getParams().getOID().equals(AlgIdSpec.OID_20)) {
			throw new InvalidKeySpecException(bundle.getString(
					NOT_ELLIPTIC_PARAM));
		}
	}

	/**
	 * Возвращение спецификации закрытого ключа.
	 * @return спецификация закрытого ключа.
	 */
	@Override
	public KeyInterface getSpec() {
		// The internal spec is returned without copying, so changes the caller makes affect this
		// key.
		return keySpec;
	}

	/**
	 * Получение копии спецификации закрытого ключа.
	 * @param key закрытый ключ.
	 * @return копия спецификации закрытого ключа.
	 * @exception InvalidKeyException если ключ недопустим или копирование не удалось.
	 */
	public static PrivateKeyInterface copyPrivateSpec(Key key)
			throws InvalidKeyException {
		try {
			// A key that is not a GostPrivateKey causes a ClassCastException, which the catch
			// below turns into InvalidKeyException.
			PrivateKeyInterface keySpec =
					(PrivateKeyInterface) ((GostPrivateKey) key).getSpec();
			// The spec class is checked before it is cloned.
			SelfTester.checkClass(keySpec.getClass());
			// Unlike getSpec, this returns a clone, so the caller does not share state with the
			// key.
			return (PrivateKeyInterface) keySpec.clone();
		}
		catch (Exception e) {
			// Any failure, unchecked ones included, is reported as InvalidKeyException, with the
			// original kept as the cause.
			InvalidKeyException ike = new InvalidKeyException(e.getMessage());
			ike.initCause(e);
			throw ike;
		}
	}

	/**
	 * Возвращение строки, представляющей ключ.
	 * @return строка, представляющая ключ.
	 */
	@Override
	public String toString() {
		return "ZalteVio GostSign PrivateKey with parameters:" +
				keySpec.getParams().getOID();
	}

	/**
	 * Возвращения имени алгоритма ключа.
	 * @return алгоритм ключа.
	 */
	@Override
	public String getAlgorithm() {
		return "GOST3410";
	}

	/**
	 * Формат кодирования ключа не предоставляется.
	 * @return <code>null</code>.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	/**
	 * Кодированное представление ключа не предоставляется.
	 * @return <code>null</code>.
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * Both serialization hooks throw NotSerializableException.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		throw new NotSerializableException();
	}
	
	protected Object readResolve() throws ObjectStreamException {
		throw new NotSerializableException();
	}
	
}
