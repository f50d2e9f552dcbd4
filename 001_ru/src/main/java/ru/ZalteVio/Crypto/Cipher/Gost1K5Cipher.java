/*
 * Wraps the key-changing Gost1KCipher in Padding5Cipher, adding no code.
 */
package ru.ZalteVio.Crypto.Cipher;

public class Gost1K5Cipher extends Padding5Cipher {
    public Gost1K5Cipher() {
        super( new Gost1KCipher() );
    }

}
