package ru.ZalteVio.Install;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Обработка строк файла свойств при его перезаписи (см. {@link PropertyTools}).
 */
public interface PropertyInterface {

    /**
     * @param bo вывод нового файла
     * @param propertyKey ключ свойства или null для строк без свойства
     * @param propertyValue значение свойства
     * @param lines исходные строки этого свойства (с продолжениями)
     */
    void processLine(BufferedWriter bo, String propertyKey, String propertyValue, String[] lines)
        throws IOException;

    /** Вызывается после последней строки файла. */
    void endProcess(BufferedWriter bo) throws IOException;
}
