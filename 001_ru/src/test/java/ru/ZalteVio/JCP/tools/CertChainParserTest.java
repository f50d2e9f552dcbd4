/*
 * Builds a three-level RSA hierarchy of root, CA and user. The chain parser gets an unordered pool
 * and the end certificate, and must return user, CA, root in that order. It must choose the CA
 * whose key verifies the user certificate over a namesake, and throw ChainParserException when the
 * CA is missing.
 */
package ru.ZalteVio.JCP.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

class CertChainParserTest {

    /**
     * The issuer name is set separately from the signing key, so a certificate can name an issuer
     * that did not sign it. The serial is the subject's hash masked to non-negative, so
     * certificates with the same subject share a serial.
     */
    private static X509Certificate issue(String subject, PublicKey key, String issuer, KeyPair signer) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(subject.hashCode() & 0x7fffffff));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setSubjectDN(new X500Principal(subject));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return gen.generate(signer.getPrivate());
    }

    @Test
    void chainRunsFromTheCertificateToTheRootAndAGapIsReported() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair root = kpg.generateKeyPair();
        KeyPair ca = kpg.generateKeyPair();
        KeyPair user = kpg.generateKeyPair();
        X509Certificate rootCert = issue("CN=Root", root.getPublic(), "CN=Root", root);
        X509Certificate caCert = issue("CN=CA", ca.getPublic(), "CN=Root", root);
        // a second "CN=CA" with another key: found by name, refused by signature
        X509Certificate fakeCa = issue("CN=CA", kpg.generateKeyPair().getPublic(), "CN=Root", root);
        X509Certificate userCert = issue("CN=User", user.getPublic(), "CN=CA", ca);

        CertChainParser parser = new CertChainParser(
            new Certificate[]{rootCert, userCert, fakeCa, caCert}, userCert);
        parser.parse();
        assertArrayEquals(new Certificate[]{userCert, caCert, rootCert}, parser.getChain());

        // Without the CA certificate, the user certificate's issuer cannot be found, and the parse
        // throws instead of returning a partial chain.
        CertChainParser gap = new CertChainParser(new Certificate[]{rootCert, userCert}, userCert);
        assertThrows(ChainParserException.class, gap::parse);
    }
}
