/*
 * Wraps a GOST R 34.10-2001 public key spec as a JCA PublicKey and converts it to and from its
 * X.509 encoding. Decoding parses the algorithm OID and the parameter sets, reverses the two
 * little-endian coordinates, rebuilds the curve point and checks it. getEncoded writes the same
 * structure back, so encoding a decoded key gives back its parameter sets. equals and hashCode
 * depend only on the wrapped spec.
 */
package ru.ZalteVio.JCP.Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.OID;

/**
 * Открытый ключ ГОСТ Р 34.10-2001. Кодирование X.509 SubjectPublicKeyInfo:
 * параметры {кривая, хэш[, шифрование]}, ключ - OCTET STRING из x и y,
 * по 32 байта, младший байт первым (RFC 4491).
 */
public class GostPublicKey implements PublicKey, SpecKey {

    private static final long serialVersionUID = 1L;

    private final PublicKeyInterface keySpec;

    public GostPublicKey(PublicKeyInterface key) {
        this.keySpec = key;
    }

    /**
     * Ключ из кодирования X.509.
     * @throws InvalidKeySpecException если кодирование не является открытым ключом ГОСТ Р 34.10-2001.
     */
    public GostPublicKey(byte[] encoded) throws InvalidKeySpecException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
            OID keyOid = new OID(info.getAlgorithmId().getObjectId().getId());
            GOST3410PublicKeyAlgParameters p = new GOST3410PublicKeyAlgParameters(
                (org.bouncycastle.asn1.ASN1Sequence) info.getAlgorithmId().getParameters());
            // A missing encryption set is replaced by the default from CryptParamsSpec, so the
            // decoded parameters always hold all three sets.
            OID crypt = p.getEncryptionParamSet() == null
                ? ru.ZalteVio.JCP.params.CryptParamsSpec.getInstance().getOID()
                : new OID(p.getEncryptionParamSet().getId());
            AlgIdInterface params = new AlgIdSpec(keyOid, new OID(p.getPublicKeyParamSet().getId()),
                new OID(p.getDigestParamSet().getId()), crypt);
            byte[] xy = ((ASN1OctetString) info.getPublicKey()).getOctets();
            // Exactly 64 bytes are required: 32 for x followed by 32 for y.
            if (xy.length != 64) {
                throw new InvalidKeySpecException("Invalid public key length: " + xy.length);
            }
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            // Each half is stored lowest byte first, so it is reversed into big-endian order for
            // BigInteger. For example, xy[0] becomes x[31] and xy[32] becomes y[31].
            for (int i = 0; i < 32; i++) {
                x[i] = xy[31 - i];
                y[i] = xy[63 - i];
            }
            ECDomainParameters domain = PrivateKeySpec.domain(params);
            // The sign-magnitude constructor reads x and y as non-negative even when their top bit
            // is set.
            ECPoint q = domain.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y), false);
            PublicKeySpec spec = new PublicKeySpec(params, q);
            if (!spec.checkPublic()) {
                throw new InvalidKeySpecException(GostPrivateKey.bundle.getString("InvalidPublic"));
            }
            this.keySpec = spec;
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (Exception e) {
            InvalidKeySpecException ex = new InvalidKeySpecException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public KeyInterface getSpec() {
        return keySpec;
    }

    @Override
    public String getAlgorithm() {
        return "GOST3410EL";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        AlgIdInterface params = (AlgIdInterface) keySpec.getParams();
        // The encryption set is written unless it is the default that decoding puts in its place.
        OID crypt = params.getCryptParams().getOID();
        GOST3410PublicKeyAlgParameters p = new GOST3410PublicKeyAlgParameters(
            new DERObjectIdentifier(params.getSignParams().getOID().toString()),
            new DERObjectIdentifier(params.getDigestParams().getOID().toString()),
            crypt.equals(ru.ZalteVio.JCP.params.CryptParamsSpec.getInstance().getOID()) ? null : new DERObjectIdentifier(crypt.toString()));
        // Both coordinates are written into a zero-filled 64-byte buffer, x in the first half and
        // y in the second, which is the layout the constructor reads.
        byte[] xy = new byte[64];
        toLittleEndian(keySpec.getPoint().getX().toBigInteger(), xy, 0);
        toLittleEndian(keySpec.getPoint().getY().toBigInteger(), xy, 32);
        try {
            return new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(new DERObjectIdentifier(params.getOID().toString()), p),
                new DEROctetString(xy)).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    private static void toLittleEndian(BigInteger v, byte[] out, int off) {
        // toByteArray is big-endian and may add a leading zero sign byte. Copying from the end
        // takes the lowest 32 bytes and drops that byte. A shorter value, for example 31 bytes,
        // fills out[off] to out[off+30] and leaves the top byte zero.
        byte[] be = v.toByteArray();
        for (int i = 0; i < 32 && i < be.length; i++) {
            out[off + i] = be[be.length - 1 - i];
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GostPublicKey && keySpec.equals(((GostPublicKey) obj).keySpec);
    }

    @Override
    public int hashCode() {
        return keySpec.hashCode();
    }

    @Override
    public String toString() {
        return "ZalteVio GostSign PublicKey with parameters:" + keySpec.getParams().getOID();
    }
}
