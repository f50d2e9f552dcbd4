/*
 * Asks a CryptoProvider instance, handed straight to each getInstance call, for a GOST28147 cipher
 * (by name and by an OID-form name), a MAC and a key generator. Every request is expected to fail
 * with a licence error.
 */
package ru.ZalteVio.Crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.ZalteVio.JCP.tools.LicenseException;

class CryptoProviderTest {

    private final CryptoProvider provider = new CryptoProvider();

    private static void refused(Executable call) {
        // assertThrows also accepts subclasses. The loop then walks the cause chain until it meets
        // a LicenseException or runs out, and the outer exception's text becomes the failure
        // message.
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class, call);
        Throwable t = e;
        while (t != null && !(t instanceof LicenseException)) {
            t = t.getCause();
        }
        assertTrue(t instanceof LicenseException, String.valueOf(e));
    }

    @Test
    void cipherMacAndKeyGeneratorAreRefusedWithoutLicence() {
        refused(() -> Cipher.getInstance("GOST28147", provider));
        refused(() -> Cipher.getInstance("1.2.643.2.2.21", provider));
        refused(() -> Mac.getInstance("GOST28147", provider));
        refused(() -> KeyGenerator.getInstance("GOST28147", provider));
    }
}
