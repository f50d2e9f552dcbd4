/*
 * Marker interface with no methods. Encryptor and Decryptor both extend it.
 */
package ru.ralvotec.crypto;

public interface Crypto {
}
