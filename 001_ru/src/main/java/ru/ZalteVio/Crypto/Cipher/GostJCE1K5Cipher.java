/*
 * Wraps the key-changing GostJCE1KCipher in Padding5Cipher, adding no code.
 */
package ru.ZalteVio.Crypto.Cipher;

public class GostJCE1K5Cipher extends Padding5Cipher {
    public GostJCE1K5Cipher() {
        super( new GostJCE1KCipher() );
    }
}
