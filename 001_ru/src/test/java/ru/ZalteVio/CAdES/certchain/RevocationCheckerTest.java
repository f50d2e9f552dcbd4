/*
 * Issues a self-signed RSA certificate whose PrivateKeyUsagePeriod extension holds only notAfter,
 * set equal to the certificate's own end. It then checks that
 * RevocationChecker.checkPrivateKeyUsagePeriod accepts the current time and throws CAdESException
 * for a time after that end.
 */
package ru.ZalteVio.CAdES.certchain;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;

class RevocationCheckerTest {

    @Test
    void usagePeriodWithOnlyItsEndIsCheckedAgainstTheEnd() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        Date end = new Date(System.currentTimeMillis() + 3600000);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=Signer"));
        gen.setSubjectDN(new X500Principal("CN=Signer"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(end);
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // PrivateKeyUsagePeriod with notAfter [1] only
        gen.addExtension(X509Extension.privateKeyUsagePeriod, false,
            new DERSequence(new DERTaggedObject(false, 1, new DERGeneralizedTime(end))));
        X509Certificate cert = gen.generate(pair.getPrivate());

        // The certificate is its own issuer, so it is passed in both roles.
        RevocationChecker checker = new RevocationChecker(cert, cert, null);
        checker.checkPrivateKeyUsagePeriod(new Date());
        // With end one hour (3 600 000 ms) ahead, end + 60 000 ms lies one minute past the usage
        // period.
        assertThrows(CAdESException.class,
            () -> checker.checkPrivateKeyUsagePeriod(new Date(end.getTime() + 60000)));
    }
}
