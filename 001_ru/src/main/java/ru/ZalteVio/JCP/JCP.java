/*
 * Builds the JCA provider named JCP. The constructor fills an insertion-ordered map with service
 * entries (implementation class names for digest, random, signature, key pair generator, key
 * factory and key store algorithms, plus OID aliases and attributes) and then copies the map into
 * the provider inside a privileged block through ProviderRegistrar. Most algorithm names are
 * composed from the shared name constants, so renaming one constant renames every service derived
 * from it. Version strings are read from the jar manifest through JarChecker, which is given a
 * fixed default for each key.
 */
package ru.ZalteVio.JCP;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;
import ru.ZalteVio.JCP.tools.JarChecker;

/**
 * Класс <code>JCP</code> предназначен для создания экземпляра провайдера.
 *
 * @see java.security.Provider
 */
public final class JCP extends java.security.Provider {

    public static final String INFO = "ZalteVio Java Provider";
    public static final String PROVIDER_NAME = "JCP";
    /**
     * Ends with a dot so it can be prefixed directly, e.g. PROVIDER_PATH + "KeyStore.TrustStore"
     * gives "ru.ZalteVio.JCP.KeyStore.TrustStore".
     */
    public static final String PROVIDER_PATH = "ru.ZalteVio.JCP.";
    /**
     * The leading space matters: provider attribute keys have the form "<Type>.<Algorithm>
     * <attribute>", so appending this to "MessageDigest.GOST3411" yields an attribute key rather
     * than a new service name.
     */
    public static final String IMPLEMENTED_IN = " implementedIn";
    public static final String KEY_STORE_PREFIX = "KeyStore.";

    // Memory store name
    public static final String MEMORY_STORE_NAME = "MemoryStore";
    public static final String CERT_STORE_NAME = "CertStore";
    /**
     * Number of numbered memory store entries registered by the loop in registerAlgorithms; with
     * 10 the names run from MemoryStore0 to MemoryStore9.
     */
    public static final int STATIC_STORE_AMOUNT = 10;
    /**
     * Resolves to "ru.ZalteVio.JCP.KeyStore.MemoryStore$MemoryStore", a nested class binary name;
     * the loop appends the index, giving e.g. "ru.ZalteVio.JCP.KeyStore.MemoryStore$MemoryStore3".
     */
    public static final String MEMORY_STORE_CLASS_PREFIX = "ru.ZalteVio.JCP.KeyStore." + MEMORY_STORE_NAME + "$" + MEMORY_STORE_NAME;
    public static final String HD_STORE_NAME = "HDImageStore";

    // PRNG algorithm
    public static final String CP_RANDOM = "CPRandom";

    // Names suffixes
    public static final String EPHEMERAL_SUFFIX = "EPH";
    public static final String ELLIPTIC_SUFFIX = "EL";
    public static final String RAW_PREFIX = "NONE";

    // Key generation algorithms
    public static final String GOST_DEGREE_NAME = "GOST3410";
    /**
     * Resolves to "GOST3410EL"; the elliptic key, factory and signature names all build on it.
     */
    public static final String GOST_EL_DEGREE_NAME = GOST_DEGREE_NAME + ELLIPTIC_SUFFIX;

    // Digest algorithm
    public static final String GOST_DIGEST_NAME = "GOST3411";

    // Sign Algorithms
    public static final String GOST_SIGN_NAME = GOST_DIGEST_NAME + "with" + GOST_DEGREE_NAME;
    /**
     * Resolves to "NONEwithGOST3410": the raw prefix stands where the digest name goes in
     * GOST_SIGN_NAME ("GOST3411withGOST3410").
     */
    public static final String RAW_GOST_SIGN_NAME = RAW_PREFIX + "with" + GOST_DEGREE_NAME;
    public static final String GOST_EL_SIGN_NAME = GOST_DIGEST_NAME + "with" + GOST_EL_DEGREE_NAME;
    public static final String RAW_GOST_EL_SIGN_NAME = RAW_PREFIX + "with" + GOST_EL_DEGREE_NAME;
    public static final String ZALTEVIO_SIGN_NAME = "ZalteVioSignature";
    public static final String RAW_ZALTEVIO_SIGN_NAME = RAW_PREFIX + "with" + ZALTEVIO_SIGN_NAME;
    public static final String GOST_DH_NAME = "GOST3410DH";
    /**
     * Resolves to "GOST3411withGOST3410DHEL"; it is registered below with the same class as
     * GOST_EL_SIGN_NAME.
     */
    public static final String GOST_DHEL_SIGN_NAME = GOST_DIGEST_NAME + "with" + GOST_DH_NAME + ELLIPTIC_SUFFIX;
    public static final String RAW_GOST_DHEL_SIGN_NAME = RAW_PREFIX + "with" + GOST_DH_NAME + ELLIPTIC_SUFFIX;

    // Certificate Factory Algorithm
    public static final String CERTIFICATE_FACTORY_NAME = "X.509";

    /**
     * Dotted OID strings; they are used only as alias keys that point back to the algorithm names
     * above.
     */
    public static final String GOST_DIGEST_OID = "1.2.643.2.2.9";
    public static final String GOST_CIPHER_OID = "1.2.643.2.2.21";
    public static final String GOST_SIGN_OID = "1.2.643.2.2.4";
    public static final String GOST_EL_SIGN_OID = "1.2.643.2.2.3";
    public static final String GOST_KEY_OID = "1.2.643.2.2.20";
    public static final String GOST_EL_KEY_OID = "1.2.643.2.2.19";
    public static final String GOST_DH_OID = "1.2.643.2.2.99";
    public static final String GOST_EL_DH_OID = "1.2.643.2.2.98";

    public static final String GOST_EPH_DEGREE_NAME = GOST_DEGREE_NAME + EPHEMERAL_SUFFIX;
    public static final String GOST_EL_EPH_DEGREE_NAME = GOST_EL_DEGREE_NAME + EPHEMERAL_SUFFIX;

    /**
     * Plain concatenation giving "1.2.643.2.2.9with1.2.643.2.2.19", which is registered as an
     * alias of the elliptic signature.
     */
    public static final String GOST_SIGN_OID_WITH = GOST_DIGEST_OID + "with" + GOST_EL_KEY_OID;

    /**
     * Must stay parseable by Double.parseDouble, because getProductVersion passes it as the
     * default for the value it parses.
     */
    private static final String SPEC_VERSION_DEFAULT = "0.0";

    private static final String SPEC_VERSION_KEY = "Specification-Version";

    private static final String RELEASE_VERSION_DEFAULT = "0.0.0";

    private static final String RELEASE_VERSION_KEY = "Release-Version";

    private static final String BUILD_VERSION_DEFAULT = "0.0.0";

    private static final String BUILD_VERSION_KEY = "Implementation-Version";

    /**
     * Путь к папке с файлами контейнера для текущего приложения
     */
    public static String ANDROID_APP_DIR_PREFIX = null;

    /**
     * Registry alg and registration keystore in provider
     */
    private static void registerAlgorithms(Map result) {

		// ===MessageDigest===
        // Digest
        result.put("MessageDigest." + GOST_DIGEST_NAME,
                "ru.ZalteVio.JCP.Digest.GostDigest");
        // Each OID gets two aliases, bare and with the "OID." prefix, so both "1.2.643.2.2.9" and
        // "OID.1.2.643.2.2.9" resolve to GOST3411.
        result.put("Alg.Alias.MessageDigest." + GOST_DIGEST_OID,
                GOST_DIGEST_NAME);
        result.put("Alg.Alias.MessageDigest.OID." + GOST_DIGEST_OID,
                GOST_DIGEST_NAME);

        // ===SecureRandom===
        // Default random
        result.put("SecureRandom." + CP_RANDOM,
                "ru.ZalteVio.JCP.Random.CPRandom");
        // TestPRNG and ConstPRNG are ordinary SecureRandom services, so any caller can obtain them
        // by name from this provider.
        result.put("SecureRandom.TestPRNG",
                "ru.ZalteVio.JCP.Random.TestRandom");
        result.put("SecureRandom.ConstPRNG",
                "ru.ZalteVio.JCP.Random.ConstRandom");

        // ===Signature===
        // ZalteVio
        result.put("Signature." + ZALTEVIO_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.ZalteVioSign");
        result.put("Signature." + RAW_ZALTEVIO_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.RawZalteVioSign");
        // Algorithm
        result.put("Signature." + GOST_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.GostSign");
        result.put("Signature." + GOST_EL_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.GostElSign");
        // The DH elliptic signature name shares GostElSign with GOST_EL_SIGN_NAME; in this map the
        // two differ only in name.
        result.put("Signature." + GOST_DHEL_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.GostElSign");
        result.put("Signature." + RAW_GOST_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.RawGostSign");
        result.put("Signature." + RAW_GOST_EL_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.RawGostElSign");
        result.put("Signature." + RAW_GOST_DHEL_SIGN_NAME,
                "ru.ZalteVio.JCP.Sign.RawGostElSign");

        // Alias
        result.put("Alg.Alias.Signature." + GOST_SIGN_OID, GOST_SIGN_NAME);
        result.put("Alg.Alias.Signature.OID." + GOST_SIGN_OID, GOST_SIGN_NAME);
        result.put("Alg.Alias.Signature." + GOST_EL_SIGN_OID, GOST_EL_SIGN_NAME);
        result.put("Alg.Alias.Signature.OID." + GOST_EL_SIGN_OID,
                GOST_EL_SIGN_NAME);
        // The composed OID string from GOST_SIGN_OID_WITH is mapped to the elliptic signature, not
        // the plain one.
        result.put("Alg.Alias.Signature." + GOST_SIGN_OID_WITH,
                GOST_EL_SIGN_NAME);
        // BouncyCastle names the elliptic signature by its digest and key names (CMS signer checks ask for it).
        result.put("Alg.Alias.Signature." + GOST_DIGEST_NAME + "withEC" + GOST_DEGREE_NAME, GOST_EL_SIGN_NAME);

        // ===KeyPairGenerator===
        result.put("KeyPairGenerator." + GOST_DEGREE_NAME,
                "ru.ZalteVio.JCP.Key.GostKeyPairGenerator");
        // The plain and elliptic key pair names share one generator class, and the ephemeral pair
        // below shares another.
        result.put("KeyPairGenerator." + GOST_EL_DEGREE_NAME,
                "ru.ZalteVio.JCP.Key.GostKeyPairGenerator");
        result.put("KeyPairGenerator." + GOST_EPH_DEGREE_NAME,
                "ru.ZalteVio.JCP.Key.GostEphKeyPairGenerator");
        result.put("KeyPairGenerator." + GOST_EL_EPH_DEGREE_NAME,
                "ru.ZalteVio.JCP.Key.GostEphKeyPairGenerator");
        // Alias
        result.put("Alg.Alias.KeyPairGenerator." + GOST_KEY_OID, GOST_DEGREE_NAME);
        result.put("Alg.Alias.KeyPairGenerator.OID." + GOST_KEY_OID,
                GOST_DEGREE_NAME);
        result.put("Alg.Alias.KeyPairGenerator." + GOST_EL_KEY_OID,
                GOST_EL_DEGREE_NAME);
        result.put("Alg.Alias.KeyPairGenerator.OID." + GOST_EL_KEY_OID,
                GOST_EL_DEGREE_NAME);

        // ===KeyFactory===
        result.put("KeyFactory." + GOST_DEGREE_NAME,
                 "ru.ZalteVio.JCP.Key.GostKeyFactory");
        result.put("KeyFactory." + GOST_EL_DEGREE_NAME,
                 "ru.ZalteVio.JCP.Key.GostKeyFactory");
        // Alias
        result.put("Alg.Alias.KeyFactory." + GOST_KEY_OID, GOST_DEGREE_NAME);
        result.put("Alg.Alias.KeyFactory." + GOST_EL_KEY_OID, GOST_EL_DEGREE_NAME);
        result.put("Alg.Alias.KeyFactory.OID." + GOST_KEY_OID, GOST_DEGREE_NAME);
        result.put("Alg.Alias.KeyFactory.OID." + GOST_EL_KEY_OID,
                GOST_EL_DEGREE_NAME);

        // ===KeyFactory===
        result.put("KeyFactory." + GOST_DH_NAME,
                "ru.ZalteVio.JCP.Key.GostExchKeyFactory");
        // Key "KeyFactory.GOST3410DHEL", sharing the exchange key factory class with the plain DH
        // name.
        result.put("KeyFactory." + GOST_DH_NAME + ELLIPTIC_SUFFIX,
                "ru.ZalteVio.JCP.Key.GostExchKeyFactory");
        // Alias
        result.put("Alg.Alias.KeyFactory." + GOST_DH_OID, GOST_DH_NAME);
        result.put("Alg.Alias.KeyFactory." + GOST_EL_DH_OID, GOST_DH_NAME + ELLIPTIC_SUFFIX);
        result.put("Alg.Alias.KeyFactory.OID." + GOST_DH_OID, GOST_DH_NAME);
        result.put("Alg.Alias.KeyFactory.OID." + GOST_EL_DH_OID,
                GOST_DH_NAME + ELLIPTIC_SUFFIX);

        // ===KeyStore===
        // Memory store
        KeyStoreConfig.registerStoreWithoutLogger(result);
        // Put after registerStoreWithoutLogger, so if that call added the same key to the map,
        // this value replaces it.
        result.put(KEY_STORE_PREFIX + MEMORY_STORE_NAME,
                PROVIDER_PATH + "KeyStore." + MEMORY_STORE_NAME);
        // Adds "KeyStore.MemoryStore0" through "KeyStore.MemoryStore9", each mapped to the nested
        // class with the same index.
        for (int i = 0; i < STATIC_STORE_AMOUNT; i++) {
            result.put(KEY_STORE_PREFIX + MEMORY_STORE_NAME + i, MEMORY_STORE_CLASS_PREFIX +
                    i);
        }
        // Trust Store
        result.put(KEY_STORE_PREFIX + CERT_STORE_NAME,
                PROVIDER_PATH + "KeyStore.TrustStore");

        // Default key sizes
        result.put("Signature." + JCP.ZALTEVIO_SIGN_NAME + " KeySize", "1024");
        result.put("KeyPairGenerator." + JCP.GOST_DEGREE_NAME + " KeySize", "1024");
        // Joined with "." to give "AlgorithmParameterGenerator.GOST3410 KeySize"; like every
        // provider attribute, the size is stored as a string.
        result.put("AlgorithmParameterGenerator" + "." + JCP.GOST_DEGREE_NAME + " KeySize",
                "1024");
        // info classes
        result.put("Signature." + JCP.ZALTEVIO_SIGN_NAME + IMPLEMENTED_IN, "Software");
        // "Software" is the value of the implementedIn attribute for each of these services.
        result.put("KeyPairGenerator." + JCP.GOST_DEGREE_NAME + IMPLEMENTED_IN, "Software");
        result.put("MessageDigest." + JCP.GOST_DIGEST_NAME + IMPLEMENTED_IN, "Software");
        result.put("AlgorithmParameters." + JCP.GOST_DEGREE_NAME + IMPLEMENTED_IN,
                "Software");
        result.put("KeyFactory." + GOST_DEGREE_NAME + IMPLEMENTED_IN, "Software");
        result.put("SecureRandom." + JCP.CP_RANDOM + IMPLEMENTED_IN, "Software");
        result.put("SecureRandom.TestPRNG" + IMPLEMENTED_IN, "Software");
        result.put("SecureRandom.ConstPRNG" + IMPLEMENTED_IN, "Software");
    }

    /**
     * Creation instance of provider.
     */
    public JCP() {
        // getProductVersion runs before anything is registered; a manifest value that is not a
        // decimal number makes Double.parseDouble throw NumberFormatException, so no provider is
        // built, while the default "0.0" gives 0.0.
        super(PROVIDER_NAME, getProductVersion(), INFO);

        // LinkedHashMap keeps insertion order, so putAll adds entries in the order
        // registerAlgorithms put them; 16 is only the initial capacity and the map grows as
        // needed.
        final Map result = new LinkedHashMap(16);

        registerAlgorithms(result);

        // Under a security manager Provider.putAll checks the SecurityPermission
        // "putProviderProperty.JCP"; doPrivileged makes that check rest on this code's protection
        // domain instead of on every caller on the stack.
        java.security.AccessController.doPrivileged(new ProviderRegistrar(this,
                result));

    }

    /**
     * Get provider version
     */
    public static double getProductVersion() {
        // The specification version is parsed to a double for the Provider constructor, so "1.2"
        // becomes 1.2.
        return Double.parseDouble(JarChecker.getFromManifest(JCP.class,
                SPEC_VERSION_KEY,
                SPEC_VERSION_DEFAULT));
    }

    /**
     * Get provider release version
     */
    public static String getProductRelease() {
        // Unlike the specification version, the release and build values are returned as strings
        // without parsing, so any format is accepted.
        return JarChecker.getFromManifest(JCP.class,
                RELEASE_VERSION_KEY,
                RELEASE_VERSION_DEFAULT);
    }

    /**
     * Get provider build version
     */
    public static String getProductBuild() {
        return JarChecker.getFromManifest(JCP.class,
                BUILD_VERSION_KEY,
                BUILD_VERSION_DEFAULT);
    }

    public static void setAndroidPrefix(String androidPrefix) {
        // Plain static assignment shared by every caller in the JVM; the field is null until this
        // is called, and the value is stored without any check.
        ANDROID_APP_DIR_PREFIX = androidPrefix;
    }
}
