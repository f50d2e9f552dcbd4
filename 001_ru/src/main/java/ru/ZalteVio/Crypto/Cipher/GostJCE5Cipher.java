package ru.ZalteVio.Crypto.Cipher;

/**
 * Cipher with PKCS5 padding over GostJCECipher.
 */
public class GostJCE5Cipher extends Padding5Cipher {
    public GostJCE5Cipher() {
        super( new GostJCECipher() );
    }
}
