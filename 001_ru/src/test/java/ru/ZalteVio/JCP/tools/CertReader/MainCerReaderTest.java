/*
 * Makes a self-signed certificate with a critical key usage, basic constraints and an extension
 * under a private OID. It checks how the reader sorts extensions into critical and non-critical
 * sets and how it renders them. Known extensions get Russian names and texts, and an unknown one
 * is shown under its OID with its value in hex.
 */
package ru.ZalteVio.JCP.tools.CertReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

class MainCerReaderTest {

    @Test
    void extensionsAreReadByNameAndUnknownOnesAsHex() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Reader");
        gen.setSerialNumber(BigInteger.TEN);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.KeyUsage, true,
            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        // BasicConstraints(0) marks a CA with path length 0, which the reader renders as the two
        // lines checked below.
        gen.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(0));
        gen.addExtension("1.2.643.100.111", false, new DEROctetString(new byte[]{0x0a, 0x0b}));
        X509Certificate cert = gen.generate(pair.getPrivate());

        MainCerReader reader = new MainCerReader(cert);
        assertTrue(reader.getRealizedCritical().contains("2.5.29.15"));
        assertTrue(reader.getRealizedNonCritical().contains("1.2.643.100.111"));

        // The usage bits are joined with ", " in the order digital signature, key encipherment.
        Extension usage = reader.getExtension("2.5.29.15");
        assertEquals("Использование ключа", usage.getName());
        assertEquals("Цифровая подпись, Шифрование ключей", usage.getRowValue());

        // The column form puts each part on its own line, separated by a newline.
        assertEquals("Тип субъекта: ЦС\nОграничение на длину пути: 0",
            reader.getExtension("2.5.29.19").getColumnValue());

        // An unrecognised extension has no name of its own, so its OID string stands as the name.
        Extension unknown = reader.getExtension("1.2.643.100.111");
        assertEquals("1.2.643.100.111", unknown.getName());
        // the extension's encoded value: OCTET STRING around the DER OCTET STRING 0a0b
        assertEquals("0404040 20a0b".replace(" ", ""), unknown.getRowValue());
    }
}
