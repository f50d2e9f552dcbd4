package ru.ZalteVio.CAdES.certs;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtil;

/**
 * Finds certificates in a collection: by issuer and serial number, by signer id, by subject and
 * key identifier, by OCSP responder id, and the root of a chain.
 */
public final class CertChainFinder {

    private final List certificates;

    public CertChainFinder(Collection certificates) {
        this.certificates = certificates == null ? new ArrayList() : new ArrayList(certificates);
    }

    private Iterator certs() {
        return certificates.iterator();
    }

    /**
     * @return the certificate, or null if the collection has none with this issuer and serial
     * @throws CAdESException if a certificate cannot be read.
     */
    public X509Certificate findByIssuerSerial(IssuerSerial issuerSerial) throws CAdESException {
        if (issuerSerial == null) {
            return null;
        }
        GeneralName[] names = issuerSerial.getIssuer().getNames();
        for (Iterator i = certs(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            if (!cert.getSerialNumber().equals(issuerSerial.getSerial().getValue())) {
                continue;
            }
            try {
                X509Principal issuer = PrincipalUtil.getIssuerX509Principal(cert);
                for (GeneralName name : names) {
                    if (name.getTagNo() == GeneralName.directoryName
                            && issuer.equals(X509Name.getInstance(name.getName()))) {
                        return cert;
                    }
                }
            } catch (Exception e) {
                throw new CAdESException(e, CAdESException.ecInternal);
            }
        }
        return null;
    }

    /** @return the certificate the signer id selects, or null */
    public X509Certificate findBySignerId(SignerId signerId) throws CAdESException {
        for (Iterator i = certs(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            if (signerId.match(cert)) {
                return cert;
            }
        }
        return null;
    }

    /** @return the first self-signed certificate that verifies with its own key, or null */
    public X509Certificate findRoot(String provider) {
        for (Iterator i = certs(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            if (isRoot(cert, provider)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * @param subject subject of the wanted certificate
     * @param keyId its subject key identifier, or null to match by name only
     * @return the certificate, or null
     */
    public X509Certificate findByIssuer(X509Principal subject, byte[] keyId) throws CAdESException {
        for (Iterator i = certs(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            try {
                if (!PrincipalUtil.getSubjectX509Principal(cert).equals(subject)) {
                    continue;
                }
            } catch (Exception e) {
                throw new CAdESException(e, CAdESException.ecInternal);
            }
            if (keyId == null) {
                return cert;
            }
            byte[] ski = AttributeUtil.unwrapOctets(cert.getExtensionValue(X509Extension.subjectKeyIdentifier.getId()));
            if (ski != null) {
                try {
                    ski = ((DEROctetString) ASN1Object.fromByteArray(ski)).getOctets();
                } catch (Exception e) {
                    ski = null;
                }
            }
            if (ski == null || Arrays.equals(ski, keyId)) {
                return cert;
            }
        }
        return null;
    }

    /** The certificate that signed a CRL or response: its subject is the issuer name given. */
    public X509Certificate findSigner(X509Principal issuer, byte[] keyId) throws CAdESException {
        return findByIssuer(issuer, keyId == null ? null : AttributeUtil.extractKeyIdentifier(keyId));
    }

    /** @return the OCSP responder's certificate (by name or SHA-1 key hash), or null */
    public X509Certificate findByResponderId(ResponderID responderId) throws CAdESException {
        ASN1Object id = (ASN1Object) responderId.toASN1Object();
        for (Iterator i = certs(); i.hasNext(); ) {
            X509Certificate cert = (X509Certificate) i.next();
            try {
                if (responderId.toASN1Object() instanceof org.bouncycastle.asn1.ASN1TaggedObject
                        && ((org.bouncycastle.asn1.ASN1TaggedObject) id).getTagNo() == 1) {
                    X509Name name = X509Name.getInstance(((org.bouncycastle.asn1.ASN1TaggedObject) id).getObject());
                    if (PrincipalUtil.getSubjectX509Principal(cert).equals(name)) {
                        return cert;
                    }
                } else {
                    byte[] hash = ((DEROctetString) ((org.bouncycastle.asn1.ASN1TaggedObject) id).getObject()).getOctets();
                    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
                        ASN1Sequence.getInstance(ASN1Object.fromByteArray(cert.getPublicKey().getEncoded())));
                    byte[] keyHash = MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
                    if (Arrays.equals(hash, keyHash)) {
                        return cert;
                    }
                }
            } catch (Exception e) {
                throw new CAdESException(e, CAdESException.ecInternal);
            }
        }
        return null;
    }

    /** @return the position of the certificate in the collection, or -1 */
    public int findIndex(String provider, X509Certificate cert) {
        return certificates.indexOf(cert);
    }

    /** Whether the certificate is self-issued and verifies with its own key. */
    public static boolean isRoot(X509Certificate cert, String provider) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            if (provider == null) {
                cert.verify(cert.getPublicKey());
            } else {
                cert.verify(cert.getPublicKey(), provider);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Certificates that need no revocation values: the trust anchors (roots). */
    public static boolean isSpecialCert(X509Certificate cert, String provider) {
        return isRoot(cert, provider);
    }

    /**
     * Downloads a certificate.
     * @throws CAdESException if it cannot be read.
     */
    public static X509Certificate loadFromUrl(String url) throws CAdESException {
        try (InputStream in = new URL(url).openStream()) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecOnlineCallFailed);
        }
    }
}
