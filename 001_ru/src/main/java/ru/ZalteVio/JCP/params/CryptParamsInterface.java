package ru.ZalteVio.JCP.params;

/**
 * Параметры шифрования ГОСТ 28147-89 (таблица замен).
 */
public interface CryptParamsInterface extends ParamsInterface {

    /** Таблица замен в форме GOST28147Engine (128 байт). */
    byte[] getSBox();
}
