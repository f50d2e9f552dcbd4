/*
 * Implements a KeyAgreementSpi over exchange keys. engineInit, given an IvParameterSpec, stores a
 * checked clone of the private key's spec and a copy of the IV, and empties the stored results.
 * engineDoPhase combines that private spec with a peer public key through doDHPhase and appends
 * the result. engineGenerateSecret("GOST28147") wraps the first stored result and the IV in a
 * GostAgreeKey. Init must therefore precede doPhase, which must precede generating the secret.
 */
package ru.ZalteVio.Crypto.Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.ZalteVio.Crypto.Starter;
import ru.ZalteVio.JCP.Key.GostExchPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.KeyInterface;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.Key.SecretKeyInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.SelfTester;

public class KeyAgreement extends KeyAgreementSpi {
    private PrivateKeyInterface privateKey = null;
    /**
     * Holds one result per doPhase call, in call order; only element 0 is ever read.
     */
    private Vector secretKeys = new Vector(0);
    private byte[] iv = null;

    public KeyAgreement() {
	Starter.check(KeyAgreement.class);
    }

    // initialization without an IvParameterSpec is not supported
    public void engineInit(Key key, SecureRandom random)
        throws InvalidKeyException
    {
	JCPLogger.enter();

	InvalidKeyException e = new InvalidKeyException(GostKeyGenerator.resource.getString("NeedSV"));
        JCPLogger.error(e.getMessage(), e);
        throw e;
    }

    public void engineInit(Key key,
			      AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	JCPLogger.enter();

	if (!(key instanceof GostExchPrivateKey)) {
	    InvalidKeyException e = new InvalidKeyException(GostKeyGenerator.resource.getString("NotDHKey"));
	    JCPLogger.error(e.getMessage(), e);
	    throw e;
	}
	try {
	    KeyInterface key_spec =
		((GostExchPrivateKey)key).getSpec();
	    SelfTester.checkClass(key_spec.getClass());
	    // A spec that is not a private-key interface takes the same path as a failed clone, so
	    // both surface as the NotDHKey InvalidKeyException.
	    if (!(key_spec instanceof PrivateKeyInterface))
		throw new CloneNotSupportedException();
	    privateKey = (PrivateKeyInterface)key_spec.clone();
	    // Drops results from an earlier agreement so that element 0 comes from the key set here.
	    secretKeys.clear();
	}
	catch (CloneNotSupportedException e) {
	    InvalidKeyException new_e = new InvalidKeyException(GostKeyGenerator.resource.getString("NotDHKey"));
	    new_e.initCause(e);
	    JCPLogger.error(new_e.getMessage(), new_e);
	    throw new_e;
	}

	// The private key is already stored by this point; a params value that is not an
	// IvParameterSpec, null included, still ends in InvalidAlgorithmParameterException.
	if (params instanceof IvParameterSpec) {
	    iv = ((IvParameterSpec)params).getIV().clone();
	    JCPLogger.exit();
	} else {
	    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(GostKeyGenerator.resource.getString("NeedSV"));
	    JCPLogger.error(e.getMessage(), e);
	    throw e;
	}
    }

    public Key engineDoPhase(Key key, boolean lastPhase)
	throws InvalidKeyException, IllegalStateException
    {
	JCPLogger.enter();
	GostPublicKey gostPublicKey = null;
	// Keys of other classes are rebuilt from their encoded bytes; if GostPublicKey rejects them,
	// the error becomes NotDHKey.
	if (key instanceof GostPublicKey) {
	    gostPublicKey = (GostPublicKey) key;
	} else {
	    try {
		gostPublicKey = new GostPublicKey(key.getEncoded());
	    } catch (InvalidKeySpecException ee) {
		InvalidKeyException e = new InvalidKeyException(GostKeyGenerator.resource.getString("NotDHKey"));
		JCPLogger.error(e.getMessage(), e);
		throw e;
	    }
	}
	PublicKeyInterface publicKey = (PublicKeyInterface)gostPublicKey.getSpec();

	SecretKeyInterface secretKey;
	try {
	    // The same IV from init is supplied to every phase; a KeyManagementException is rethrown
	    // as InvalidKeyException that keeps the cause.
	    secretKey = privateKey.doDHPhase(publicKey, iv);
	    secretKeys.add(secretKey);
	}
	catch (KeyManagementException e) {
	    InvalidKeyException new_e = new InvalidKeyException(e.getMessage());
	    new_e.initCause(e);
	    throw new_e;
	}
	JCPLogger.exit();
	// Returns the input key unchanged; lastPhase is never consulted, so further calls just append
	// more results.
	return key;
    }

    public byte[] engineGenerateSecret()
	throws IllegalStateException
    {
	return null;
    }

    public int engineGenerateSecret(byte[] sharedSecret, int offset)
	throws IllegalStateException, ShortBufferException
    {
	return 0;
    }

    public SecretKey engineGenerateSecret(String algorithm)
	throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
	JCPLogger.enter();
	// Only the exact, case-sensitive name is accepted; elementAt(0) throws
	// ArrayIndexOutOfBoundsException when no phase has run since init.
	if (algorithm.equals("GOST28147")) {
	    JCPLogger.exit();
	    return new GostAgreeKey((SecretKeyInterface)secretKeys.elementAt(0), iv);
	}
	else {
	    // algorithm is not Gost28147
	    NoSuchAlgorithmException e = new NoSuchAlgorithmException();
	    JCPLogger.thrown(e);
	    throw e;
	}
    }

} //* class KeyAgreement
