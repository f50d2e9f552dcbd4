/*
 * Builds this provider's service table, which maps algorithm names to implementation class names
 * in this package. The cipher's OID is registered as two aliases, and the key-pair generator is
 * registered both plain and with the ephemeral suffix. All entries are added in one privileged
 * putAll.
 */
package ru.ZalteVio.Crypto;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.ZalteVio.JCP.JCP;

/**
 * Провайдер шифрования "Crypto": шифр и имитовставка ГОСТ 28147-89, генератор секретных ключей,
 * ключи обмена ГОСТ Р 34.10-2001 и их согласование.
 */
public final class CryptoProvider extends java.security.Provider {

    public static final String PROVIDER_NAME = "Crypto";
    public static final String INFO = "ZalteVio Crypto Provider";
    public static final String PROVIDER_PATH = "ru.ZalteVio.Crypto.";

    public static final String GOST_CIPHER_NAME = "GOST28147";

    public CryptoProvider() {
        super(PROVIDER_NAME, JCP.getProductVersion(), INFO);

        // Insertion order is kept, so entries reach the provider in the order written below.
        final Map result = new LinkedHashMap(16);

        result.put("Cipher." + GOST_CIPHER_NAME, PROVIDER_PATH + "Cipher.GostJCECipher");
        // Both the bare OID and the "OID."-prefixed form resolve to GOST28147, so getInstance
        // accepts either spelling.
        result.put("Alg.Alias.Cipher." + JCP.GOST_CIPHER_OID, GOST_CIPHER_NAME);
        result.put("Alg.Alias.Cipher.OID." + JCP.GOST_CIPHER_OID, GOST_CIPHER_NAME);
        result.put("Mac." + GOST_CIPHER_NAME, PROVIDER_PATH + "Cipher.GostMac");
        result.put("KeyGenerator." + GOST_CIPHER_NAME, PROVIDER_PATH + "Key.GostKeyGenerator");
        result.put("KeyPairGenerator." + JCP.GOST_DH_NAME, PROVIDER_PATH + "Key.GostExchKeyPairGenerator");
        // The ephemeral generator shares the DH name plus JCP.EPHEMERAL_SUFFIX, separate from the
        // long-term exchange-key generator.
        result.put("KeyPairGenerator." + JCP.GOST_DH_NAME + JCP.EPHEMERAL_SUFFIX,
                PROVIDER_PATH + "Key.GostEphKeyPairGenerator");
        result.put("KeyAgreement." + JCP.GOST_DH_NAME, PROVIDER_PATH + "Key.KeyAgreement");

        // putAll на провайдере требует прав при установленном менеджере безопасности.
        java.security.AccessController.doPrivileged(new ProviderPutAllAction(this, result));
    }
}
