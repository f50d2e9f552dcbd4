/*
 * Wraps the plain GostCipher in Padding5Cipher, adding no code.
 */
package ru.ZalteVio.Crypto.Cipher;

public class Gost5Cipher extends Padding5Cipher {
    public Gost5Cipher() {
       super( new GostCipher() );
    }
}
