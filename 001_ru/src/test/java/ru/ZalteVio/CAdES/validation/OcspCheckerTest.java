/*
 * Builds revocation data around one self-signed GOST signer and asks OcspChecker whether the
 * signer's certificate passes under RP_SIGNER. response creates an OCSP response with
 * BouncyCastle. signedBy replaces its signature with one made by the signer's GOST key through
 * JCP. verify attaches the responses as the revocationValues unsigned attribute of a fresh copy of
 * the signer info and then runs the checker. The test expects a good response to pass, a revoked
 * one to fail even when a good one follows it, and an RSA-signed response to fail.
 */
package ru.ZalteVio.CAdES.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.junit.jupiter.api.Test;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.GostTestSigner;
import ru.ZalteVio.CAdES.certificate.CertificateChainPair;
import ru.ZalteVio.CAdES.options.SignatureOptions;

class OcspCheckerTest {

    /** A response in the name of the certificate's subject, signed by the key pair given (RSA). */
    private static BasicOCSPResponse response(X509Certificate cert, KeyPair responder, Object status)
            throws Exception {
        // The responder is named by the certificate's own subject, and CertificateID uses cert as
        // its own issuer, which fits only because the certificate is self-signed.
        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(new RespID(cert.getSubjectX500Principal()));
        gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, cert, cert.getSerialNumber(), "BC"),
            (CertificateStatus) status);
        // Signed with RSA, with no certificates attached and the current time as production time.
        // The result is re-parsed into its ASN.1 form so that signedBy can reuse its parts.
        byte[] encoded = gen.generate("SHA1WITHRSA", responder.getPrivate(), null, new Date(), "BC").getEncoded();
        return BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(encoded));
    }

    /** The same response data signed anew with the GOST key given. */
    private static BasicOCSPResponse signedBy(PrivateKey key, BasicOCSPResponse response) throws Exception {
        Signature signature = Signature.getInstance("GOST3411withGOST3410EL", "JCP");
        signature.initSign(key);
        // Only the DER of the response data is signed. The responder name, status and times stay
        // exactly as response built them, and the RSA signature is dropped.
        signature.update(response.getTbsResponseData().getDEREncoded());
        return new BasicOCSPResponse(response.getTbsResponseData(),
            new AlgorithmIdentifier(new DERObjectIdentifier("1.2.643.2.2.3")), new DERBitString(signature.sign()), null);
    }

    private static boolean verify(GostTestSigner signer, SignerInformation info, BasicOCSPResponse... responses)
            throws Exception {
        Hashtable attrs = new Hashtable();
        attrs.put(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
            new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                new DERSet(new RevocationValues(null, responses, null))));
        // replaceUnsignedAttributes gives a new signer info whose only unsigned attribute is
        // revocationValues, holding these responses and no CRLs, so separate calls don't affect
        // each other.
        SignerInformation withValues = SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(attrs));
        CrlOcspRef ref = new CrlOcspRef(null, new OcspListID(new OcspResponsesID[] {new OcspResponsesID(
            new OcspIdentifier(new ResponderID(new X500Name("CN=OCSP")), new DERGeneralizedTime(new Date())))}), null);
        OcspChecker checker = new OcspChecker("JCP", new SignatureOptions("JCP", withValues,
            Collections.singletonList(signer.cert)), null);
        // The certificate is self-signed, so it fills both places of the chain pair.
        return checker.verify(ref, new CertificateChainPair(signer.cert, signer.cert), null, RevocationPolicy.RP_SIGNER);
    }

    @Test
    void revokedStatusIsNotOutweighedByAGoodOne() throws Exception {
        GostTestSigner signer = new GostTestSigner("CN=Signer", BigInteger.valueOf(11));
        byte[] data = "документ".getBytes(StandardCharsets.UTF_8);
        CAdESSignature signature = new CAdESSignature(true);
        signature.addSigner(signer.key, Collections.singletonList(signer.cert), CAdESType.CAdES_BES, null);
        SignerInformation info = (SignerInformation) new CMSSignedData(new CMSProcessableByteArray(data),
            signature.sign(data)).getSignerInfos().getSigners().iterator().next();
        // This RSA pair signs the raw responses. For good and revoked, signedBy then replaces that
        // signature.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair other = kpg.generateKeyPair();
        BasicOCSPResponse good = signedBy(signer.key, response(signer.cert, other, CertificateStatus.GOOD));
        BasicOCSPResponse revoked = signedBy(signer.key, response(signer.cert, other, new RevokedStatus(new Date(), 1)));

        assertTrue(verify(signer, info, good));
        // Revoked is listed before good here, and the result must still be false.
        assertFalse(verify(signer, info, revoked, good));
        // the issuer's name on a response that another key signed
        assertFalse(verify(signer, info, response(signer.cert, other, CertificateStatus.GOOD)));
    }
}
