/*
 * Signs a CRL that has an issuer and update times but no CRL number, and expects
 * Utility.getCrlNumber to return null instead of failing.
 */
package ru.ZalteVio.CAdES.tools;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.jupiter.api.Test;

class UtilityTest {

    @Test
    void crlWithoutExtensionsHasNoNumber() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair pair = kpg.generateKeyPair();
        // No addExtension call is made, which is what leaves the CRL without a number.
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(new X500Principal("CN=CA"));
        gen.setThisUpdate(new Date());
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 3600000));
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // Looks up the "BC" provider by name, which works only after the addProvider call above.
        X509CRL crl = gen.generate(pair.getPrivate(), "BC");

        assertNull(Utility.getCrlNumber(crl));
    }
}
