package ru.ZalteVio.JCP.params;

/**
 * Идентификатор алгоритма ключа вместе с параметрами подписи, хэширования и шифрования.
 */
public interface AlgIdInterface extends ParamsInterface {

    ParamsInterface getSignParams();

    ParamsInterface getDigestParams();

    ParamsInterface getCryptParams();
}
