package ru.ralvotec.abi.modules.config.service;

public interface ConfigService {

    /* =============================== DAO BLOCK ======================================= */

    /**
     * Возвращает настройку модуля по ключу и имени
     */
    <T> T getConfigParamValue(String module, String moduleItem, Class<T> type);

    /**
     * Сохраняет настройку модуля с передаваемыми ключом, именем и значением параметра
     */
    <T> void saveConfigParamValue(String module, String moduleItem, T value);
}
