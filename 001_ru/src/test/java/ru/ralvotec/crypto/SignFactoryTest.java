/*
 * Drives the signing facade for the JCP provider end to end. A GOST test signer is put once into a
 * numbered memory store, and signers are made through the factory from store name, alias and
 * password. The resulting CMS, CAdES-BES and XML signatures are checked by the factory's verifier
 * or by the verifier classes directly. Cases cover valid signatures, changed data, two signer
 * blocks, and signature-type classification.
 */
package ru.ralvotec.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.CAdES.GostTestSigner;
import ru.ralvotec.crypto.impl.signer.ZalteVioJCPCMSSigner;
import ru.ralvotec.crypto.impl.verifier.VerifierResult;
import ru.ralvotec.crypto.impl.verifier.ZalteVioJCPCMSVerifier;
import ru.ralvotec.crypto.impl.verifier.ZalteVioJCPXMLVerifier;
import ru.ralvotec.util.StringUtils;

class SignFactoryTest {

    /**
     * A numbered memory store, so the factory, which opens the store by name, sees the entry that
     * the set-up method puts there.
     */
    private static final String STORE = "MemoryStore7";
    private static X509Certificate cert;

    @BeforeAll
    static void signerInStore() throws Exception {
        // a self-signed GOST R 34.10-2001 certificate (curve A) and its key as a JCP key
        GostTestSigner signer = new GostTestSigner("CN=Подписант, O=Test", new BigInteger("1234567890ABCDEF1234", 16));
        cert = signer.cert;

        KeyStore store = KeyStore.getInstance(STORE, "JCP");
        store.load(null, null);
        // The password "pw" set here must match the one each test passes to makeSigner.
        store.setKeyEntry("signer", signer.key, "pw".toCharArray(), new Certificate[] {cert});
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
        // The signer's certificate is taken from the verification result and must equal the stored
        // one.
        assertEquals(cert, ok.getSigners().get(0).getCertificate());

        SignVerificationResult2 other = verifier.simpleVerificationCMSSignature(
            "другое поручение".getBytes(StandardCharsets.UTF_8), sign);
        assertFalse(other.isSignatureValid());
        // A signature over changed data still parses. The failure is reported as a mismatch in the
        // message-digest attribute.
        assertEquals("message-digest attribute verify failed", other.getErrorDescription());
    }

    @Test
    void testVerificationChecksTheSignedAttributes() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        byte[] data = "платёжное поручение".getBytes(StandardCharsets.UTF_8);
        // the signature carries signed attributes, so it is made over them and not over the data
        assertEquals(cert, ZalteVioJCPCMSVerifier.CMSVerifyTest(data, signer.makeSign(data)));
    }

    @Test
    void cmsMessageWithTwoSignersVerifiesEachOnItsOwnCertificate() throws Exception {
        GostTestSigner first = new GostTestSigner("CN=Первый подписант, O=Test", new BigInteger("1111", 16));
        GostTestSigner second = new GostTestSigner("CN=Второй подписант, O=Test", new BigInteger("2222", 16));
        byte[] data = "акт сверки".getBytes(StandardCharsets.UTF_8);
        // The keys and certificates are given in matching order, one signer block per key.
        byte[] sign = ZalteVioJCPCMSSigner.createhashCMS(data, new PrivateKey[] {first.key, second.key},
            new Certificate[] {first.cert, second.cert}, true);

        // each signer block is checked on the certificate its identifier names
        VerifierResult[] signers = ZalteVioJCPCMSVerifier.CMSVerify(sign, null, data);
        // The blocks come back in the order the keys were given: first, then second.
        assertEquals(2, signers.length);
        assertEquals(first.cert, signers[0].getVerificationCertificate());
        assertEquals(second.cert, signers[1].getVerificationCertificate());
    }

    @Test
    void signatureTypeIsCadesBesOnlyWithASigningCertificate() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        byte[] data = "реестр платежей".getBytes(StandardCharsets.UTF_8);
        // both carry signed attributes; only CAdES-BES adds the signing certificate
        assertEquals(SignType.CMS, Util.getSignType(data, signer.makeSign(data)));
        assertEquals(SignType.CAdES, Util.getSignType(data, signer.makeSignCAdES_BES(data)));
        // Null data with empty signature bytes is classified as XMLDSig.
        assertEquals(SignType.XMLDSig, Util.getSignType(null, new byte[0]));
        // The data passed as its own signature matches none of the formats, giving Unknown.
        assertEquals(SignType.Unknown, Util.getSignType(data, data));
    }

    @Test
    void soapSignatureMadeThroughTheFacadeVerifies() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><request>сумма 100</request></soapenv:Body></soapenv:Envelope>";
        // makeXMLSign returns the signed SOAP as a string, and verifyXML reads it back from a
        // stream.
        String signed = signer.makeXMLSign(soap);

        // the facade's verifier needs a trusted store, which the provider opens only from its jar
        VerifierResult ok = ZalteVioJCPXMLVerifier.verifyXML(StringUtils.toInputStream(signed));
        assertTrue(ok.isSignatureValid());
        assertEquals(cert, ok.getVerificationCertificate());

        // Changing the amount in the body alters the signed content. Verification must return a
        // result marked invalid rather than throw.
        VerifierResult changed = ZalteVioJCPXMLVerifier.verifyXML(
            StringUtils.toInputStream(signed.replace("сумма 100", "сумма 900")));
        assertFalse(changed.isSignatureValid());
    }
}
