/*
 * Wraps a secret-key specification object so it can travel through the JCA as a SecretKey that
 * reports the algorithm "GOST28147". getSpec exposes the wrapped spec. cloneSpec casts a Key to
 * this class, runs SelfTester.checkClass on the spec's class and returns a clone of the spec. No
 * format or encoded bytes are exposed, and Java serialization of instances is refused.
 */
package ru.ZalteVio.Crypto.Key;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

import ru.ZalteVio.JCP.Key.KeyInterface;
import ru.ZalteVio.JCP.Key.SecretKeyInterface;
import ru.ZalteVio.JCP.Key.SpecKey;
import ru.ZalteVio.JCP.tools.SelfTester;

public class GostSecretKey implements SecretKey, SpecKey {
    private SecretKeyInterface spec;

    public GostSecretKey(SecretKeyInterface spec) {
        this.spec = spec;
    }

    public KeyInterface getSpec() {
	return this.spec;
    }

    public static SecretKeyInterface cloneSpec(Key key)
    throws InvalidKeyException {
	try {
	    SecretKeyInterface key_spec =
		(SecretKeyInterface)((GostSecretKey)key).getSpec();
	    SelfTester.checkClass(key_spec.getClass());
	    return (SecretKeyInterface)key_spec.clone();
	}
	catch (Exception e) {
	    // A key of another class, a rejected spec class or a failed clone all end up here and are
	    // rethrown as InvalidKeyException with the original as cause.
	    throw (InvalidKeyException)
		new InvalidKeyException(e.getMessage()).initCause(e);
	}
    }

    public String getAlgorithm() {
	return "GOST28147";
    }

    public String getFormat() {
	return null;
    }

    public byte[] getEncoded() {
	return null;
    }

    protected Object writeReplace()
		throws ObjectStreamException {
        throw new NotSerializableException();
    }

    protected Object readResolve()
		throws ObjectStreamException {
        throw new NotSerializableException();
    }


} //* class GostSecretKey
