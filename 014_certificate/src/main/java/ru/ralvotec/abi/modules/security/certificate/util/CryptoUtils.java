/*
 * Verifies a detached CMS signature over a fixed template and reduces the signing certificate to a
 * lowercase hex SHA-1 stamp that identifies the key. The String variant of getCertificateStamp
 * registers the BouncyCastle provider if needed, parses the signature, and verifies the first
 * signer against its embedded certificate. It then calls the X509Certificate variant, which hashes
 * the DER encoding and hex-encodes it with encodeHexString. The subject and issuer helpers parse a
 * distinguished name into RDNs and return the requested attribute's value, or an empty string.
 */
package ru.ralvotec.abi.modules.security.certificate.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

import ru.ralvotec.common.util.Base64;

public class CryptoUtils {
    /**
     * Base64 content that every signature must cover. It is decoded on each call and supplied as
     * the detached signed content, so a signature over any other data fails verification.
     */
    public static final String DATA_TEMPLATE_FOR_SIGNATURE = "ezlDMTM4RUNDLTgzQ0MtNDAyMy1BOEFFLTZDNjI4OTM3OTQ2RH0=";
    public static final String CERTIFICATE_COMMON_NAME_ATTRIBUTE = "CN";

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Возвращает идентификатор ключа ЭП. null - для ошибок.
     */
    public static String getCertificateStamp(String signBase64) {
        // Registers the provider at most once per JVM so that the later "BC" lookups in the
        // converter and verifier builder resolve.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        byte[] document = Base64.decode(DATA_TEMPLATE_FOR_SIGNATURE);
        byte[] sign = Base64.decode(signBase64);
        try {
            // The template bytes are supplied separately because the signature is expected to be
            // detached from its content.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(document), sign);
            Store<X509CertificateHolder> store = signedData.getCertificates();

            SignerInformationStore signerStore = signedData.getSignerInfos();
            Collection<SignerInformation> signers = signerStore.getSigners();
            if (signers == null || signers.isEmpty()) throw new CMSException("Нет подписи для проверки.");

            // Only the first signer is examined; any further signers are ignored.
            SignerInformation signer = signers.iterator().next();
            // The certificate is looked up in the signature's own certificate store by the signer
            // identifier, and the first match is used.
            Collection<X509CertificateHolder> certCollection = store.getMatches(signer.getSID());
            if (certCollection == null || certCollection.isEmpty()) {
                throw new CMSException("Нет сертификатов для проверки.");
            }

            X509CertificateHolder certHolder = certCollection.iterator().next();
            X509Certificate certFromSignedData = new JcaX509CertificateConverter().setProvider("BC")
                    .getCertificate(certHolder);

            // Verifies the signer with the public key of that embedded certificate.
            boolean isSignatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                    .setProvider("BC").build(certFromSignedData));

            // An invalid signature and the four caught exception types all produce null; any other
            // exception is not caught and reaches the caller.
            return isSignatureValid ? getCertificateStamp(certFromSignedData) : null;
        } catch (CMSException | CertificateException | OperatorCreationException | NoSuchAlgorithmException ex) {
            return null;
        }
    }

    public static String getIssuerAttribute(X509Certificate certificate, String attribute) throws InvalidNameException {
        // LdapName.getRdns lists RDNs in reverse of the string order, so if an attribute repeats,
        // the rightmost one in the DN is returned.
        LdapName ldapName = new LdapName(certificate.getIssuerDN().getName());
        return getRnByType(ldapName.getRdns(), attribute);
    }

    public static String getSubjectAttribute(X509Certificate certificate, String attribute) throws InvalidNameException {
        LdapName ldapName = new LdapName(certificate.getSubjectDN().getName());
        return getRnByType(ldapName.getRdns(), attribute);
    }

    public static String getCertificateStamp(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        // A 20-byte SHA-1 digest gives a 40-character stamp that stays the same for the same
        // certificate bytes.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = certificate.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return encodeHexString(digest);
    }

    public static String encodeHexString(final byte[] data) {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Takes the high nibble first, then the low one. Masking avoids sign extension: byte
            // -1 (0xFF) gives index 15 twice and the text ff, and 0x0A gives 0a.
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return new String(out);
    }

    private static String getRnByType(List<Rdn> rdns, String type) {
        for (Rdn rdn : rdns) {
            // Type comparison is exact and case-sensitive, so cn does not match CN, and the value
            // is cast to String.
            if (rdn.getType().equals(type)) return (String) rdn.getValue();
        }

        // An empty string, not null, means the attribute is absent.
        return "";
    }

}
