/*
 * Makes one CAdES-BES signature over a UTF-8 byte string through CAdESSignature, using the
 * GostTestSigner key, then checks it three ways. BouncyCastle parses and verifies it with its own
 * provider, CAdESSignature reads it back as a single BES signer, and the same signature fails
 * against different content.
 */
package ru.ZalteVio.CAdES;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CAdESSignatureTest {

    private static X509Certificate cert;
    private static PrivateKey key;

    /**
     * One signer with serial 7 is made once and kept in the static fields for every test of the
     * class.
     */
    @BeforeAll
    static void signer() throws Exception {
        GostTestSigner signer = new GostTestSigner("CN=Signer", BigInteger.valueOf(7));
        cert = signer.cert;
        key = signer.key;
    }

    @Test
    void cadesBesSignatureIsMadeThroughJcpAndVerifies() throws Exception {
        byte[] data = "документ".getBytes(StandardCharsets.UTF_8);
        CAdESSignature signature = new CAdESSignature(true);
        signature.addSigner(key, Collections.singletonList(cert), CAdESType.CAdES_BES, null);
        byte[] cms = signature.sign(data);

        // The content is handed to the parser, so verify below recomputes the message digest over
        // these bytes.
        CMSSignedData parsed = new CMSSignedData(new CMSProcessableByteArray(data), cms);
        SignerInformation signer = (SignerInformation) parsed.getSignerInfos().getSigners().iterator().next();
        assertEquals(CAdESType.CAdES_BES, CAdESType.getCAdESSignatureType(signer));
        // Verification runs with the BC provider, apart from the JCP code that made the signature.
        assertTrue(signer.verify(cert, "BC"));

        CAdESSignature read = new CAdESSignature(cms, data, null);
        assertEquals(1, read.getCAdESSignerInfos().length);
        assertEquals(CAdESType.CAdES_BES, read.getCAdESSignerInfo(0).getSignatureType());
        // Built from BouncyCastle's signer info, the options must find an issuer-serial in the
        // signer's signing-certificate identifier.
        assertNotNull(new ru.ZalteVio.CAdES.options.SignatureOptions("JCP", signer, null).getSigningCertificateId()
            .getIssuerSerial());

        // other data: the message digest no longer matches
        CMSSignedData other = new CMSSignedData(new CMSProcessableByteArray("другой".getBytes(StandardCharsets.UTF_8)), cms);
        SignerInformation otherSigner = (SignerInformation) other.getSignerInfos().getSigners().iterator().next();
        // The mismatch shows up as this exception, not as a false return.
        assertThrows(CMSSignerDigestMismatchException.class, () -> otherSigner.verify(cert, "BC"));
    }
}
