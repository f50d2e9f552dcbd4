package ru.ZalteVio.JCP.tools;

/**
 * Цепочку сертификатов построить не удалось.
 */
public class ChainParserException extends Exception {

    public ChainParserException(String message) {
        super(message);
    }
}
