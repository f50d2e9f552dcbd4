package ru.ZalteVio.JCP.tools.CPVerify;

/**
 * Элемент списка контроля целостности с состоянием проверки.
 */
public interface VerifyEntry {

    /** Хэш совпал. */
    int STATUS_OK = 1;
    /** Хэш не совпал. */
    int STATUS_ERROR = 2;
    /** Не проверялся или хэша нет. */
    int STATUS_UNKNOWN = 3;
    /** Файла нет. */
    int STATUS_DELETED = 4;

    int getStatus();
}
