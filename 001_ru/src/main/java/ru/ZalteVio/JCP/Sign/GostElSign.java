/*
 * Signs and verifies with GOST R 34.10-2001 on elliptic curves through BouncyCastle's
 * ECGOST3410Signer, hashing data with GOST3411Digest. Each init method extracts the key's
 * AlgIdInterface. The shared init step then checks the signature parameters, builds a new digest
 * with the selected S-box and a new signer, and returns the curve domain. Update calls feed only
 * the digest. engineSign and engineVerify finish the hash, which also resets the digest, and then
 * convert between the signer's (r, s) pair and the 64-byte s-then-r layout.
 */
package ru.ZalteVio.JCP.Sign;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.util.ResourceBundle;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.DigestParamsSpec;
import ru.ZalteVio.JCP.params.EllipticParamsInterface;
import ru.ZalteVio.JCP.params.ParamsInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Подпись ГОСТ Р 34.10-2001 с хэшированием ГОСТ Р 34.11-94
 * ("GOST3411withGOST3410EL"). Подпись - 64 байта: s, затем r (RFC 4491);
 * вычисления на кривой выполняет BouncyCastle.
 */
public class GostElSign extends SignatureSpi {

    public static final String BUNDLE_NAME = "ru.ZalteVio.JCP.Sign.resources.sign";

    protected static final ResourceBundle resource = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final String NEED_ELLIPTIC_KEY = "NeedEllipticKey";
    private static final String INVALID_KEY = "InvalidKey";

    /** Имя алгоритма подписи. */
    protected final String algorithm;

    /** Параметры подписи ключа, заданного при инициализации. */
    protected ParamsInterface keyParams;

    /**
     * Null until the first init; checkInit relies on that to reject update, sign and verify on an
     * uninitialized object.
     */
    private ECGOST3410Signer signer;
    private GOST3411Digest digest;

    public GostElSign() {
        this("GOST3411withGOST3410EL");
    }

    protected GostElSign(String algorithm) {
        this.algorithm = algorithm;
    }

    /** Проверка, что параметры ключа подходят этому алгоритму. */
    protected void checkKey() throws InvalidKeyException {
        // Subclasses may override checkKey to accept other parameter types; here only elliptic
        // parameters pass.
        if (!(keyParams instanceof EllipticParamsInterface)) {
            throw new InvalidKeyException(resource.getString(NEED_ELLIPTIC_KEY));
        }
    }

    private ECDomainParameters init(AlgIdInterface params) throws InvalidKeyException {
        // keyParams is set before checkKey so that an overriding check can inspect it.
        keyParams = params.getSignParams();
        checkKey();
        ParamsInterface digestParams = params.getDigestParams();
        // The S-box comes from the key's digest parameters when they are a DigestParamsSpec,
        // otherwise from the default DigestParamsSpec instance.
        digest = new GOST3411Digest(digestParams instanceof DigestParamsSpec
            ? ((DigestParamsSpec) digestParams).getSBox()
            : DigestParamsSpec.getInstance().getSBox());
        if (!(keyParams instanceof EllipticParamsInterface)) {
            throw new InvalidKeyException(resource.getString(NEED_ELLIPTIC_KEY));
        }
        // The digest and signer are created anew on every init, so data fed before
        // re-initialisation is dropped.
        signer = new ECGOST3410Signer();
        return ((EllipticParamsInterface) keyParams).getDomainParameters();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        JCPLogger.enter();
        // copyPrivateSpec converts the private key to this package's spec; its params must be an
        // AlgIdInterface, or the cast throws ClassCastException.
        PrivateKeyInterface spec = GostPrivateKey.copyPrivateSpec(privateKey);
        ECDomainParameters domain = init((AlgIdInterface) spec.getParams());
        // appRandom is the SecureRandom given to initSign(key, random); without one, a new
        // SecureRandom supplies the per-signature random value.
        signer.init(true, new ParametersWithRandom(
            new ECPrivateKeyParameters(spec.getValue(), domain), appRandom != null ? appRandom : new java.security.SecureRandom()));
        JCPLogger.exit();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        JCPLogger.enter();
        GostPublicKey key;
        if (publicKey instanceof GostPublicKey) {
            key = (GostPublicKey) publicKey;
        } else {
            // Keys from other providers are rebuilt from their encoding; any parse or runtime
            // failure becomes an InvalidKeyException with the cause attached and is logged.
            try {
                // открытый ключ другого провайдера (например, из сертификата)
                key = new GostPublicKey(publicKey.getEncoded());
            } catch (InvalidKeySpecException | RuntimeException e) {
                InvalidKeyException ex = new InvalidKeyException(resource.getString(INVALID_KEY));
                ex.initCause(e);
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }
        }
        PublicKeyInterface spec = (PublicKeyInterface) key.getSpec();
        ECDomainParameters domain = init((AlgIdInterface) spec.getParams());
        signer.init(false, new ECPublicKeyParameters(spec.getPoint(), domain));
        JCPLogger.exit();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        checkInit();
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        checkInit();
        digest.update(b, off, len);
    }

    private void checkInit() throws SignatureException {
        if (signer == null) {
            throw new SignatureException(resource.getString("NotInitialized"));
        }
    }

    /** Хэш подписываемых данных (и сброс для следующей подписи). */
    protected byte[] getHash() throws SignatureException {
        checkInit();
        byte[] hash = new byte[digest.getDigestSize()];
        // doFinal also resets the digest, so each sign or verify consumes the data given since the
        // previous one.
        digest.doFinal(hash, 0);
        return hash;
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] hash = getHash();
        BigInteger[] rs;
        try {
            // generateSignature returns {r, s}; runtime errors from the signer become a
            // SignatureException carrying the original cause.
            rs = signer.generateSignature(hash);
        } catch (RuntimeException e) {
            SignatureException ex = new SignatureException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        byte[] sig = new byte[64];
        // s goes to bytes 0-31 and r to bytes 32-63, each big-endian and right-aligned.
        put(rs[1], sig, 0);
        put(rs[0], sig, 32);
        return sig;
    }

    private static void put(BigInteger v, byte[] out, int off) {
        // toByteArray may add a leading sign byte or be short: a 33-byte value with a leading 0 is
        // copied as its last 32 bytes, and a 31-byte value lands at off + 1 after a zero byte.
        byte[] b = v.toByteArray();
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, off + 32 - len, len);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return engineVerify(sigBytes, 0, sigBytes.length);
    }

    @Override
    protected boolean engineVerify(byte[] sig, int offset, int len) throws SignatureException {
        // The hash is finished before the length check, so a rejected signature still consumes and
        // resets the digested data.
        byte[] hash = getHash();
        // Exactly 64 bytes are required, and they must fit in sig from offset.
        if (len != 64 || sig.length - offset < 64) {
            SignatureException ex = new SignatureException(resource.getString("InvSigLen"));
            JCPLogger.error(ex.getMessage(), ex);
            throw ex;
        }
        byte[] s = new byte[32];
        byte[] r = new byte[32];
        System.arraycopy(sig, offset, s, 0, 32);
        System.arraycopy(sig, offset + 32, r, 0, 32);
        // Both halves are read as unsigned, matching the unsigned layout written by engineSign.
        return signer.verifySignature(hash, new BigInteger(1, r), new BigInteger(1, s));
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // Every parameter name is rejected, for both set and get.
        throw new InvalidParameterException(param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException(param);
    }
}
