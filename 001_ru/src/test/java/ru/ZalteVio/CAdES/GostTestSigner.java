/*
 * Generates an elliptic-curve key pair with BouncyCastle, issues a self-signed certificate for it,
 * and rewraps the private scalar D as a JCP key. Both providers are registered before the
 * generator and the certificate signer are looked up by the name "BC", and the JCP key is built
 * last from the BC private key.
 */
package ru.ZalteVio.CAdES;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.DigestParamsSpec;
import ru.ZalteVio.JCP.params.EllipticParamsSpec;

/**
 * Test signer: a self-signed GOST R 34.10-2001 certificate (curve A) made with BouncyCastle, and the same key as
 * a JCP key. Registers both providers.
 */
public final class GostTestSigner {

    public final X509Certificate cert;
    public final PrivateKey key;

    public GostTestSigner(String dn, BigInteger serial) throws Exception {
        // addProvider returns -1 and changes nothing when a provider of that name is already
        // installed, so each new signer leaves the provider list as it was.
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new JCP());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        kpg.initialize(ECGOST3410NamedCurveTable.getParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal(dn);
        gen.setSerialNumber(serial);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        // The certificate is valid from one minute before creation until one hour after it, so it
        // is already within its validity when a test uses it.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("GOST3411withECGOST3410");
        cert = gen.generate(pair.getPrivate(), "BC");
        // Only D is carried over, so these elliptic parameters must describe the same curve as the
        // generator's parameter set. Another curve would give a key whose public half differs from
        // the one in cert.
        AlgIdSpec params = new AlgIdSpec(AlgIdSpec.OID_19, EllipticParamsSpec.getInstance(EllipticParamsSpec.OID_EC_A),
            DigestParamsSpec.getInstance(DigestParamsSpec.OID_HASH_CRYPTOPRO), CryptParamsSpec.getInstance());
        key = new GostPrivateKey(new PrivateKeySpec(params, ((ECPrivateKey) pair.getPrivate()).getD()));
    }
}
