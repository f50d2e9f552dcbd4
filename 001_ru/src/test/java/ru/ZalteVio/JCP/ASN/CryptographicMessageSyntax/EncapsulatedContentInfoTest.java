/*
 * Writes an encapsulated SignedData with BouncyCastle's streaming generator, which uses
 * indefinite-length BER. It then decodes the output with the ASN.1 runtime's ContentInfo and
 * checks the content octets and the signer count.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class EncapsulatedContentInfoTest {

    @Test
    void decodesStreamedSignedDataWithIndefiniteLengths() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
        // The signer is identified by the subject key identifier {1, 2, 3} instead of a
        // certificate, and no certificate is added.
        gen.addSigner(kp.getPrivate(), new byte[] {1, 2, 3}, CMSSignedDataStreamGenerator.DIGEST_SHA1,
            new BouncyCastleProvider());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing true keeps the content inside the structure. The signer infos are written when
        // the stream closes, so out is read only after the try block.
        try (OutputStream os = gen.open(out, true)) {
            os.write("hello".getBytes(StandardCharsets.US_ASCII));
        }

        ContentInfo all = new ContentInfo();
        all.decode(new Asn1BerDecodeBuffer(out.toByteArray()));
        SignedData cms = (SignedData) all.content;
        assertEquals("hello", new String(cms.encapContentInfo.eContent.value, StandardCharsets.US_ASCII));
        assertEquals(1, cms.signerInfos.elements.length);
    }
}
