/*
 * Exercises the provider's key stores through the standard KeyStore API. A certificate-only store
 * is written to bytes and read back. Numbered memory stores share their contents among instances
 * with the same number but not with the unnumbered store. A self-signed RSA certificate, made once
 * before all tests, is the stored certificate and the chain of the key entry.
 */
package ru.ZalteVio.JCP.KeyStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.JCP;

class JCPKeyStoreTest {

    /**
     * One provider instance is passed explicitly to every getInstance call, so lookups do not go
     * through the registered provider list.
     */
    private static final JCP PROVIDER = new JCP();
    private static KeyPair pair;
    private static X509Certificate cert;

    /**
     * Runs once. The certificate is valid from one minute in the past to one hour ahead, so it is
     * already valid when the tests run.
     */
    @BeforeAll
    static void certificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Store");
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        cert = gen.generate(pair.getPrivate());
    }

    @Test
    void trustedCertificatesSurviveStoreAndLoad() throws Exception {
        // load(null, null) creates an empty store. KeyStore refuses set calls on a store that has
        // not been loaded.
        KeyStore ks = KeyStore.getInstance("CertStore", PROVIDER);
        ks.load(null, null);
        ks.setCertificateEntry("ca", cert);
        // The certificate store holds only trusted certificates and rejects a private key entry
        // with KeyStoreException.
        assertThrows(KeyStoreException.class,
            () -> ks.setKeyEntry("key", pair.getPrivate(), null, new Certificate[]{cert}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store is written with no password and read back with none.
        ks.store(out, null);

        KeyStore back = KeyStore.getInstance("CertStore", PROVIDER);
        back.load(new ByteArrayInputStream(out.toByteArray()), null);
        assertEquals(1, back.size());
        assertTrue(back.isCertificateEntry("ca"));
        assertEquals(cert, back.getCertificate("ca"));
        assertEquals("ca", back.getCertificateAlias(cert));
    }

    @Test
    void numberedMemoryStoresShareContainersAndCheckPasswords() throws Exception {
        // Instances named "MemoryStore3" share entries: an entry set through first is visible
        // through a second instance of the same name.
        KeyStore first = KeyStore.getInstance("MemoryStore3", PROVIDER);
        first.load(null, null);
        first.setKeyEntry("key", pair.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
        try {
            KeyStore second = KeyStore.getInstance("MemoryStore3", PROVIDER);
            second.load(null, null);
            assertTrue(second.isKeyEntry("key"));
            assertEquals(pair.getPrivate(), second.getKey("key", "pw".toCharArray()));
            assertEquals(cert, second.getCertificate("key"));
            // The key entry carries its own password, and a wrong one gives
            // UnrecoverableKeyException.
            assertThrows(UnrecoverableKeyException.class, () -> second.getKey("key", "bad".toCharArray()));

            // The unnumbered "MemoryStore" has its own contents and does not see MemoryStore3's
            // entry.
            KeyStore own = KeyStore.getInstance("MemoryStore", PROVIDER);
            own.load(null, null);
            assertFalse(own.containsAlias("key"));
        } finally {
            // Deleted in finally because the entry would otherwise stay visible to later
            // MemoryStore3 instances in the same JVM.
            first.deleteEntry("key");
        }
        assertEquals(0, first.size());
    }
}
