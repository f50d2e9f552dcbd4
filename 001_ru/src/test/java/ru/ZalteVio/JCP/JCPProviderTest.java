/*
 * Exercises a JCP instance passed straight to each getInstance call, without registering it. It
 * covers digests against fixed known values, signing and verifying with a key built from a fixed
 * private scalar, and re-importing a public key from its X.509 encoding. It also asks both key
 * factories for a public key spec and checks that key pair generation is refused. Keys come from
 * KeyFactory rather than KeyPairGenerator because generation is refused without a licence, as the
 * last test expects.
 */
package ru.ZalteVio.JCP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.Key.PublicKeySpec;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.DigestParamsSpec;
import ru.ZalteVio.JCP.params.EllipticParamsSpec;
import ru.ZalteVio.JCP.tools.LicenseException;

class JCPProviderTest {

    private final JCP provider = new JCP();

    /**
     * x & 0xFF stops sign extension, so each byte gives exactly two lower-case digits, the form of
     * the expected strings below.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    @Test
    void gostDigestGivesTheStandardValue() throws Exception {
        MessageDigest md = MessageDigest.getInstance("GOST3411", provider);
        // GOST R 34.11-94 with the CryptoPro parameter set
        assertEquals("bc6041dd2aa401ebfa6e9886734174febdb4729aa972d60f549ac39b29721ba0",
            hex(md.digest("message digest".getBytes(StandardCharsets.US_ASCII))));
        // by its OID alias too, empty input
        assertEquals("981e5f3ca30c841487830f84fb433e13ac1101569b9c13584ac483234cd656c0",
            hex(MessageDigest.getInstance("1.2.643.2.2.9", provider).digest()));
    }

    @Test
    void signatureIsMadeAndVerifiedThroughTheProvider() throws Exception {
        PrivateKeySpec spec = new PrivateKeySpec(AlgIdSpec.getDefaultSign(),
            new BigInteger("7A929ADE789BB9BE10ED359DD39A72C11B60961F49397EEE1D19CE9891EC3B28", 16));
        KeyFactory kf = KeyFactory.getInstance("GOST3410EL", provider);
        PrivateKey priv = kf.generatePrivate(spec);
        // spec.generatePublic derives the public spec from the private scalar, so priv and pub
        // form one pair without a key generator.
        PublicKey pub = kf.generatePublic(spec.generatePublic());

        byte[] data = "документ".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("GOST3411withGOST3410EL", provider);
        signer.initSign(priv);
        signer.update(data);
        byte[] sig = signer.sign();
        assertEquals(64, sig.length);

        // Looked up under an OID-form name that differs from the signer's name. verify succeeds
        // only if both names reach matching algorithms.
        Signature verifier = Signature.getInstance("1.2.643.2.2.3", provider);
        // the public key as another provider would hand it over: only its X.509 encoding
        verifier.initVerify(kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
        verifier.update(data);
        assertTrue(verifier.verify(sig));

        // The same Signature object is reinitialised with the original key. Different data must
        // give false rather than an exception.
        verifier.initVerify(pub);
        verifier.update("другой документ".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(sig));
    }

    @Test
    void publicKeyKeepsItsEncryptionParametersThroughItsEncoding() throws Exception {
        // Uses the encryption parameter set OID_CRYPT_B in place of the default one, and the key
        // rebuilt from getEncoded must equal the original.
        AlgIdSpec params = new AlgIdSpec(AlgIdSpec.OID_19, EllipticParamsSpec.getInstance(EllipticParamsSpec.OID_EC_A),
            DigestParamsSpec.getInstance(DigestParamsSpec.OID_HASH_CRYPTOPRO),
            CryptParamsSpec.getInstance(CryptParamsSpec.OID_CRYPT_B));
        KeyFactory kf = KeyFactory.getInstance("GOST3410EL", provider);
        PublicKey pub = kf.generatePublic(new PrivateKeySpec(params,
            new BigInteger("7A929ADE789BB9BE10ED359DD39A72C11B60961F49397EEE1D19CE9891EC3B28", 16)).generatePublic());
        assertEquals(pub, kf.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
    }

    @Test
    void publicKeySpecIsGivenByItsInterface() throws Exception {
        PrivateKeySpec spec = new PrivateKeySpec(AlgIdSpec.getDefaultSign(),
            new BigInteger("7A929ADE789BB9BE10ED359DD39A72C11B60961F49397EEE1D19CE9891EC3B28", 16));
        // pub is always made by the GOST3410EL factory. Each factory named here must return a
        // PublicKeySpec whether it is asked for the interface or the concrete class, and the name
        // labels a failure.
        for (String name : new String[] {"GOST3410EL", "GOST3410DHEL"}) {
            KeyFactory kf = KeyFactory.getInstance(name, provider);
            PublicKey pub = KeyFactory.getInstance("GOST3410EL", provider).generatePublic(spec.generatePublic());
            assertTrue(kf.getKeySpec(pub, PublicKeyInterface.class) instanceof PublicKeySpec, name);
            assertTrue(kf.getKeySpec(pub, PublicKeySpec.class) instanceof PublicKeySpec, name);
        }
    }

    @Test
    void keyGenerationIsRefusedWithoutLicence() {
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
            () -> KeyPairGenerator.getInstance("GOST3410EL", provider));
        // Only the direct cause is checked: getInstance must wrap the LicenseException itself.
        assertTrue(e.getCause() instanceof LicenseException, String.valueOf(e.getCause()));
    }
}
