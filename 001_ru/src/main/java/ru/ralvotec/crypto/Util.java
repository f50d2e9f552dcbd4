/*
 * Static helpers around certificates, randomness, key stores and signature typing. Certificates
 * move between Base64 text, files and X509Certificate objects through loadCertificate,
 * сertificateToBase64String and saveCertificate. The name getters take the first value of an
 * attribute from a certificate's subject or issuer through Bouncy Castle principals. getStores and
 * getAliases list the stores known to KeyStoreConfig and their entries, checkJCP and checkJCPwork
 * probe the installed providers, and getSignType classifies a signature by parsing it as CAdES.
 */
package ru.ralvotec.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;
import ru.ralvotec.util.StringUtils;

/**
 * Вспомогательные функции.
 */
public class Util {

    /**
     * Fills len bytes from the CPRandom generator and returns them as a hex string; a negative len
     * fails with NegativeArraySizeException, and NoSuchAlgorithmException is thrown when no
     * installed provider offers CPRandom.
     */
    public static String secureRandom(int len) throws NoSuchAlgorithmException {
        byte[] randomBytes = new byte[len];
        SecureRandom random = SecureRandom.getInstance("CPRandom");
        random.nextBytes(randomBytes);
        return StringUtils.byteArrayToHexString(randomBytes);
    }

    /**
     * Возвращает заглавный HEX серийный номер, в случае если это сертификат,
     * иначе - NULL.
     *
     * @param certBodyBase64 - сертификат в виде Base-64 строки
     * @return Возвращает заглавный HEX серийный номер, в случае если это сертификат,
     * иначе - NULL.
     */
    public static String isCertificate(String certBodyBase64) {
        // Only CertificateException is caught; a null argument fails with NullPointerException
        // instead of returning null.
        try {
            X509Certificate cert = loadCertificate(certBodyBase64);
            return cert.getSerialNumber().toString(16).toUpperCase();
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the text into bytes through the platform default charset, decodes them from Base64 and
     * parses the first certificate found in them.
     */
    public static X509Certificate loadCertificate(String certBodyBase64) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        Base64 base64 = new Base64();
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(base64.decode(certBodyBase64.getBytes())));
    }

    public static String fileCertificateToBase64String(File certFile) throws
            FileNotFoundException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // The file is parsed and encoded again, so the output is Base64 DER whether the input was
        // PEM or DER. The input stream is closed once parsing ends.
        FileInputStream in = new FileInputStream(certFile);
        X509Certificate cert;
        try {
            cert = (X509Certificate) cf.generateCertificate(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return сertificateToBase64String(cert);
    }

    /**
     * Base64 of the DER encoding, without PEM header lines; the encoded bytes become a String
     * through the platform default charset.
     */
    public static String сertificateToBase64String(Certificate cert) throws CertificateEncodingException {
        Base64 base64 = new Base64();
        return new String(base64.encode(cert.getEncoded()));
    }

    /**
     * Writes the same Base64 text that сertificateToBase64String returns, replacing any existing
     * content of the file.
     */
    public static void saveCertificate(Certificate cert, File certFile) throws CertificateException, IOException {
        FileUtils.writeStringToFile(certFile, сertificateToBase64String(cert));
    }

    /**
     * Closes the file stream it opens.
     */
    public static X509Certificate loadCertificate(File certFile) throws FileNotFoundException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        FileInputStream in = new FileInputStream(certFile);
        try {
            return (X509Certificate) cf.generateCertificate(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Получить общее имя (CN) из субъекта или издателя сертификата.
     *
     * @param principal - субъект или издатель
     * @return первое значение атрибута CN
     * @throws CertificateEncodingException
     */
    private static String extractX509PrincipalCommonName(X509Principal principal)
            throws CertificateEncodingException
    {
        // Returns the first CN value in the order Bouncy Castle lists them; a principal with no CN
        // makes get(0) throw ArrayIndexOutOfBoundsException, not the declared exception.
        Vector values = principal.getValues(X509Name.CN);
        return (String) values.get(0);
    }

    private static String extractX509PrincipalAttribute(X509Principal principal, DERObjectIdentifier attribute)
            throws CertificateEncodingException
    {
        // Same first-value rule, and the same failure when the attribute is absent, for any
        // attribute OID such as X509Name.O.
        Vector values = principal.getValues(attribute);
        return (String) values.get(0);
    }

    public static String getSubjectCommonName(Certificate cert) throws CertificateEncodingException
    {
        // The argument must be an X509Certificate, or the cast throws ClassCastException; the same
        // holds for the three getters below.
        return extractX509PrincipalCommonName(PrincipalUtil.getSubjectX509Principal((X509Certificate) cert));
    }

    public static String getIssuerCommonName(Certificate cert) throws CertificateEncodingException {
        return extractX509PrincipalCommonName(PrincipalUtil.getIssuerX509Principal((X509Certificate) cert));
    }

    public static String getSubjectAttribute(Certificate cert, DERObjectIdentifier attribute)
            throws CertificateEncodingException {

        return extractX509PrincipalAttribute(PrincipalUtil.getSubjectX509Principal((X509Certificate) cert), attribute);
    }

    public static String getIssuerAttribute(Certificate cert, DERObjectIdentifier attribute)
            throws CertificateEncodingException {
        return extractX509PrincipalAttribute(PrincipalUtil.getIssuerX509Principal((X509Certificate) cert), attribute);
    }

    /**
     * Copies the names reported by KeyStoreConfig into an array in the same order, casting each
     * entry to String.
     */
    public static String[] getStores() {
        List strs = KeyStoreConfig.getNames();
        String[] stores = new String[strs.size()];
        for (int i = 0; i < strs.size(); i++) {
            stores[i] = (String) strs.get(i);
        }
        return stores;
    }

    /**
     * Loads the named store with no input stream and no password and returns its aliases; each of
     * the four checked failures prints its trace and yields null, so callers must test for null.
     */
    public static Enumeration getAliases(String storeNam) {
        Enumeration aliases = null;

        try {
            KeyStore ks = KeyStore.getInstance(storeNam);
            ks.load(null, null);
            aliases = ks.aliases();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return aliases;
    }

    /**
     * Проверить наличие загруженного провайдера JCP.
     *
     * @return true - провайдер загружен, false - не загружен.
     */
    public static boolean checkJCP()
    {
        // Scans the providers in registration order and stops at the first one named exactly JCP;
        // the match is case-sensitive.
        boolean ret = false;
        Provider[] provs = Security.getProviders();
        for (int i = 0; i < provs.length; i++) {
            if ("JCP".equals(provs[i].getName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Проверяет, доступен ли алгоритм подписи GOST3411withGOST3410EL.
     *
     * @return true - алгоритм доступен, false - нет.
     */
    public static boolean checkJCPwork()
    {
        // Only asks the providers for a GOST3411withGOST3410EL Signature object; no key is used
        // and nothing is signed.
        boolean ret;
        try {
            Signature.getInstance("GOST3411withGOST3410EL");
            ret = true;
        } catch (NoSuchAlgorithmException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Определить тип подписи.
     * Если data равно null, подпись считается XMLDSig.
     *
     * @param data - подписанные данные
     * @param sign - подпись
     * @return тип подписи
     */
    public static SignType getSignType(byte[] data, byte[] sign)
    {
        // With null data the signature bytes are not examined at all.
        if (data == null) {
            return SignType.XMLDSig;
        }
        else {
            try {
                // Parses sign as a signature over data; only the first signer info decides the
                // type, so BES or X-Long-Type-1 gives CAdES, PKCS7 gives CMS and anything else
                // gives Unknown.
                CAdESSignature cadesSignature = new CAdESSignature(sign, data, null);
                Integer signatureType = cadesSignature.getCAdESSignerInfo(0).getSignatureType();
                if (signatureType == CAdESType.CAdES_BES ||
                        signatureType == CAdESType.CAdES_X_Long_Type_1) {
                    return SignType.CAdES;
                }
                else if (signatureType == CAdESType.PKCS7) {
                    return SignType.CMS;
                }
                else return SignType.Unknown;
            } catch (Exception ex) {
                // Any exception from parsing or from reading the first signer info becomes Unknown
                // instead of being thrown.
                return SignType.Unknown;
            }
        }
    }

    /**
     * Присоединить значения массива к строке.
     *
     * @param inputArray - массив, элементы которого надо присоединить к строке.
     * @param glue       - строка-разделитель между элементами.
     * @return строка, содержащая элементы массива через разделитель, или null для пустого массива.
     */
    public static String combine(final int[] inputArray, final String glue)
    {
        // A null array throws NullPointerException here; an empty one returns null, not an empty
        // string.
        int k = inputArray.length;
        if (0 == k) {
            return null;
        }

        // The first element goes in without glue and each later one is preceded by it, so {1, 2,
        // 3} with ", " gives "1, 2, 3" and a single element gives just that number.
        final StringBuilder out = new StringBuilder();
        out.append(inputArray[0]);
        for (int i = 1; i < k; ++i) {
            out.append(glue).append(inputArray[i]);
        }

        return out.toString();
    }

}
