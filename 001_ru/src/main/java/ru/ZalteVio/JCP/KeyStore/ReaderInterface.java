package ru.ZalteVio.JCP.KeyStore;

import java.io.IOException;

/**
 * Считыватель носителей ключей.
 */
public interface ReaderInterface {

    /** Загружает настройки считывателя. */
    void load();

    /**
     * Захватывает носитель в считывателе.
     * @throws IOException если носителя нет или он недоступен.
     */
    MediaInterface lock() throws IOException;
}
