package ru.ralvotec.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.DigestParamsSpec;
import ru.ZalteVio.JCP.params.EllipticParamsSpec;
import ru.ralvotec.crypto.impl.verifier.VerifierResult;
import ru.ralvotec.crypto.impl.verifier.ZalteVioJCPXMLVerifier;
import ru.ralvotec.util.StringUtils;

class SignFactoryTest {

    private static final String STORE = "MemoryStore7";
    private static X509Certificate cert;

    @BeforeAll
    static void signerInStore() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new JCP());
        // a self-signed GOST R 34.10-2001 certificate (curve A) made with BouncyCastle
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        kpg.initialize(ECGOST3410NamedCurveTable.getParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Подписант, O=Test");
        gen.setSerialNumber(new BigInteger("1234567890ABCDEF1234", 16));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("GOST3411withECGOST3410");
        cert = gen.generate(pair.getPrivate(), "BC");
        AlgIdSpec params = new AlgIdSpec(AlgIdSpec.OID_19, EllipticParamsSpec.getInstance(EllipticParamsSpec.OID_EC_A),
            DigestParamsSpec.getInstance(DigestParamsSpec.OID_HASH_CRYPTOPRO), CryptParamsSpec.getInstance());
        PrivateKey key = new GostPrivateKey(new PrivateKeySpec(params, ((ECPrivateKey) pair.getPrivate()).getD()));

        KeyStore store = KeyStore.getInstance(STORE, "JCP");
        store.load(null, null);
        store.setKeyEntry("signer", key, "pw".toCharArray(), new Certificate[] {cert});
    }

    @Test
    void cmsSignatureMadeThroughTheFacadeVerifies() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        byte[] data = "платёжное поручение".getBytes(StandardCharsets.UTF_8);
        byte[] sign = signer.makeSign(data);

        Verifier verifier = SignFactory.makeVerifier(CryptoProvider.ZalteVioJCP);
        SignVerificationResult2 ok = verifier.simpleVerificationCMSSignature(data, sign);
        assertTrue(ok.isSignatureValid(), ok.getErrorDescription());
        assertTrue(ok.isCertificateValid());
        assertEquals(cert, ok.getSigners().get(0).getCertificate());

        SignVerificationResult2 other = verifier.simpleVerificationCMSSignature(
            "другое поручение".getBytes(StandardCharsets.UTF_8), sign);
        assertFalse(other.isSignatureValid());
        assertEquals("message-digest attribute verify failed", other.getErrorDescription());
    }

    @Test
    void soapSignatureMadeThroughTheFacadeVerifies() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><request>сумма 100</request></soapenv:Body></soapenv:Envelope>";
        String signed = signer.makeXMLSign(soap);

        // the facade's verifier needs a trusted store, which the provider opens only from its jar
        VerifierResult ok = ZalteVioJCPXMLVerifier.verifyXML(StringUtils.toInputStream(signed));
        assertTrue(ok.isSignatureValid());
        assertEquals(cert, ok.getVerificationCertificate());

        VerifierResult changed = ZalteVioJCPXMLVerifier.verifyXML(
            StringUtils.toInputStream(signed.replace("сумма 100", "сумма 900")));
        assertFalse(changed.isSignatureValid());
    }
}
