package ru.ZalteVio.JCP.Sign;

/**
 * Значение подписи в кодированном виде.
 */
public interface SignValue {

    byte[] encode();

    void decode(byte[] sign);
}
