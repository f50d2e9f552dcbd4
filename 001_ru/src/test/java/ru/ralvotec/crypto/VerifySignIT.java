/*
 * Signs files through the facade in CMS and CAdES-BES form and verifies them with a factory
 * verifier built over a temporary trusted store. It checks the detected type, the signature and
 * the certificate chain, then re-verifies against changed file content. A one-time set-up puts a
 * self-signed GOST signer into a numbered memory store and writes it as the sole root of a JCP
 * certificate store file. The same certificate is planted in a temporary cacerts while the
 * chain-validator class loads. All files share one temporary directory.
 */
package ru.ralvotec.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.CAdES.GostTestSigner;

/**
 * Verification of the facade's CMS and CAdES-BES signatures of a file against the built jar (the JCP provider
 * reads its version from the jar's manifest, and a trusted store is opened only for a provider with a version).
 * The test root is trusted where the code reads it: the JCP certificate store file given to the verifier for CMS,
 * the cacerts store of the Java home for CAdES.
 */
class VerifySignIT {

    /**
     * Uses a different number from the other facade test, so the shared entries of the two stores
     * do not mix.
     */
    private static final String STORE = "MemoryStore8";

    private static Path dir;
    private static Verifier verifier;

    @BeforeAll
    static void signerAndTrustedRoot() throws Exception {
        dir = Files.createTempDirectory("verify-sign");
        GostTestSigner signer = new GostTestSigner("CN=Корень и подписант, O=Test", new BigInteger("4242", 16));
        KeyStore store = KeyStore.getInstance(STORE, "JCP");
        store.load(null, null);
        store.setKeyEntry("signer", signer.key, "pw".toCharArray(), new Certificate[] {signer.cert});

        // The root store is written with password "roots", the same string passed to makeVerifier
        // below.
        KeyStore roots = KeyStore.getInstance("CertStore", "JCP");
        roots.load(null, null);
        roots.setCertificateEntry("root", signer.cert);
        File rootsFile = dir.resolve("roots.store").toFile();
        try (OutputStream out = new FileOutputStream(rootsFile)) {
            roots.store(out, "roots".toCharArray());
        }
        verifier = SignFactory.makeVerifier(CryptoProvider.ZalteVioJCP, rootsFile.getPath(), "roots");

        // the CAdES chain check loads ${java.home}/lib/security/cacerts once, when its class is first used
        KeyStore cacerts = KeyStore.getInstance("JKS");
        // An empty JKS store holding only the test root; it is saved with the password "changeit".
        cacerts.load(null, null);
        cacerts.setCertificateEntry("test-root", signer.cert);
        Path security = Files.createDirectories(dir.resolve("java-home/lib/security"));
        try (OutputStream out = Files.newOutputStream(security.resolve("cacerts"))) {
            cacerts.store(out, "changeit".toCharArray());
        }
        String javaHome = System.getProperty("java.home");
        // java.home is switched only around Class.forName, which initialises the validator class
        // so that it reads the planted cacerts. Restoring it in finally keeps the rest of the JVM
        // on the real Java home.
        System.setProperty("java.home", dir.resolve("java-home").toString());
        try {
            Class.forName("ru.ZalteVio.CAdES.certchain.CertChainValidator");
        } finally {
            System.setProperty("java.home", javaHome);
        }
    }

    @Test
    void cmsSignatureOfAFileVerifiesAndNotForAChangedFile() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        File data = write("cms.txt", "платёжное поручение № 1");
        File sign = dir.resolve("cms.sig").toFile();
        signer.makeSign(data, sign);

        SignVerificationResult2 ok = verifier.verifySign(data, sign);
        assertEquals(SignType.CMS, ok.getSignType());
        assertTrue(ok.isSignatureValid(), ok.getErrorDescription());
        assertTrue(ok.isCertificateChainValid(), ok.getErrorDescription());

        // write overwrites cms.txt in place, so the same signature file now faces different
        // content.
        SignVerificationResult2 changed = verifier.verifySign(write("cms.txt", "платёжное поручение № 2"), sign);
        assertFalse(changed.isSignatureValid());
    }

    @Test
    void cadesBesSignatureOfAFileVerifiesAndNotForAChangedFile() throws Exception {
        Signer signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP, STORE, "signer", "pw");
        File data = write("cades.txt", "платёжное поручение № 3");
        File sign = dir.resolve("cades.sig").toFile();
        signer.makeSignCAdES_BES(data, sign);

        SignVerificationResult2 ok = verifier.verifySign(data, sign);
        assertEquals(SignType.CAdES, ok.getSignType());
        assertTrue(ok.isSignatureValid(), ok.getErrorDescription());
        assertTrue(ok.isCertificateChainValid(), ok.getErrorDescription());

        // As with CMS, the CAdES file is overwritten, and the unchanged signature must fail
        // against the new content.
        SignVerificationResult2 changed = verifier.verifySign(write("cades.txt", "платёжное поручение № 4"), sign);
        assertFalse(changed.isSignatureValid());
    }

    /**
     * Writes UTF-8 text into the shared temporary directory, replacing any earlier file of that
     * name, and returns it as a File.
     */
    private static File write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }
}
