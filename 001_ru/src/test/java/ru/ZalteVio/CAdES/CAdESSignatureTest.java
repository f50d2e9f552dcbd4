package ru.ZalteVio.CAdES;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.PrivateKeySpec;
import ru.ZalteVio.JCP.params.AlgIdSpec;
import ru.ZalteVio.JCP.params.CryptParamsSpec;
import ru.ZalteVio.JCP.params.DigestParamsSpec;
import ru.ZalteVio.JCP.params.EllipticParamsSpec;

class CAdESSignatureTest {

    private static X509Certificate cert;
    private static PrivateKey key;

    @BeforeAll
    static void signer() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new JCP());
        // a GOST R 34.10-2001 certificate (curve A) made with BouncyCastle
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        kpg.initialize(ECGOST3410NamedCurveTable.getParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Signer");
        gen.setSerialNumber(BigInteger.valueOf(7));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("GOST3411withECGOST3410");
        cert = gen.generate(pair.getPrivate(), "BC");
        // the same key as a JCP key
        AlgIdSpec params = new AlgIdSpec(AlgIdSpec.OID_19, EllipticParamsSpec.getInstance(EllipticParamsSpec.OID_EC_A),
            DigestParamsSpec.getInstance(DigestParamsSpec.OID_HASH_CRYPTOPRO), CryptParamsSpec.getInstance());
        key = new GostPrivateKey(new PrivateKeySpec(params, ((ECPrivateKey) pair.getPrivate()).getD()));
    }

    @Test
    void cadesBesSignatureIsMadeThroughJcpAndVerifies() throws Exception {
        byte[] data = "документ".getBytes(StandardCharsets.UTF_8);
        CAdESSignature signature = new CAdESSignature(true);
        signature.addSigner(key, Collections.singletonList(cert), CAdESType.CAdES_BES, null);
        byte[] cms = signature.sign(data);

        CMSSignedData parsed = new CMSSignedData(new CMSProcessableByteArray(data), cms);
        SignerInformation signer = (SignerInformation) parsed.getSignerInfos().getSigners().iterator().next();
        assertEquals(CAdESType.CAdES_BES, CAdESType.getCAdESSignatureType(signer));
        assertTrue(signer.verify(cert, "BC"));

        CAdESSignature read = new CAdESSignature(cms, data, null);
        assertEquals(1, read.getCAdESSignerInfos().length);
        assertEquals(CAdESType.CAdES_BES, read.getCAdESSignerInfo(0).getSignatureType());
        assertNotNull(new ru.ZalteVio.CAdES.options.SignatureOptions("JCP", signer, null).getSigningCertificateId()
            .getIssuerSerial());

        // other data: the message digest no longer matches
        CMSSignedData other = new CMSSignedData(new CMSProcessableByteArray("другой".getBytes(StandardCharsets.UTF_8)), cms);
        SignerInformation otherSigner = (SignerInformation) other.getSignerInfos().getSigners().iterator().next();
        assertThrows(CMSSignerDigestMismatchException.class, () -> otherSigner.verify(cert, "BC"));
    }
}
