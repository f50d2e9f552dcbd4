/*
 * Converts the value bytes of a registry entry to and from text, choosing the layout from the
 * numeric data type that RegEntryInfoDataType resolves. Numbers use little-endian order through
 * the EndianUtils "swapped" calls, and strings use the Cp1251 charset. Binary, table and
 * unrecognised types are rejected both ways with UnsupportedOperationException. getFileName builds
 * a .bin file name for raw entry data.
 */
package ru.ralvotec.abi.modules.stimate.utils;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.EndianUtils;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.RegEntryInfoDataType;

public class RegEntryInfoUtils {

    /**
     * Возвращает строковое представление для значения {@code info}
     * @param dataType тип, к которому преобразуется байтовая последовательность
     * @param info байтовая последовательность со значением
     * @return строковое значение
     */
    public static String convertInfoToString(final Integer dataType, final byte[] info) {
        // A byte array shorter than the type needs, for example 2 bytes read as INTEGER, makes
        // EndianUtils index past the end; that error is rethrown as a format error.
        try {
            switch (RegEntryInfoDataType.forValue(dataType)) {
                // These three types share one 4-byte layout: bytes 05 00 00 00 give "5". Bytes
                // after the fourth are ignored.
                case INTEGER: case PROGRAM: case ICON:
                    return String.valueOf(EndianUtils.readSwappedInteger(info, 0));
                case FLOAT:
                    return String.valueOf(EndianUtils.readSwappedDouble(info, 0));
                case STRING:
                    // The whole array is decoded with no length check, so an empty array gives an
                    // empty string.
                    return new String(info, Charset.forName("Cp1251"));
                case BOOLEAN:
                    // Any nonzero 2-byte value becomes "1". Storing "2" through
                    // convertInfoFromString and reading it back therefore gives "1", not "2".
                    return String.valueOf(EndianUtils.readSwappedShort(info, 0) == 0 ? 0 : 1);
                case BINARY:
                    throw new UnsupportedOperationException();
                case TABLE:
                    throw new UnsupportedOperationException();
                default:
                    throw new UnsupportedOperationException();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Предполагаем, что возникла ошибка когда пытаемся считать данные из array, которые не совпадают с требуемым типом
            throw new RuntimeException("Ошибка конвертирования. Неверный формат значения", e);
        }
    }


    /**
     * A null value gives null rather than an empty array. Text that does not parse as the target
     * number type throws NumberFormatException, which is declared.
     */
    public static byte[] convertInfoFromString(final Integer datatype, final String sValue) throws NumberFormatException {
        if (sValue == null) {
            return null;
        }

        // The IOException handler exists only because EndianUtils and write declare it. It is
        // rethrown unchecked.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            switch (RegEntryInfoDataType.forValue(datatype)) {
                case INTEGER: case PROGRAM: case ICON:
                    // Only integer text is accepted here: "1.0" or "1,5" throws
                    // NumberFormatException.
                    EndianUtils.writeSwappedInteger(out, Integer.valueOf(sValue));
                    break;

                case FLOAT:
                    // A comma decimal separator is allowed: "1,5" becomes 1.5 and is written as 8
                    // bytes.
                    EndianUtils.writeSwappedDouble(out, Double.valueOf(sValue.replace(',', '.')));
                    break;

                case STRING:
                    out.write(sValue.getBytes(Charset.forName("Cp1251")));
                    break;

                case BOOLEAN:
                    // The text must be a 16-bit integer such as "0" or "1". "true", or a value
                    // outside -32768..32767, throws NumberFormatException.
                    EndianUtils.writeSwappedShort(out, Short.valueOf(sValue));
                    break;

                case BINARY:
                    throw new UnsupportedOperationException();
                case TABLE:
                    throw new UnsupportedOperationException();
                default:
                    throw new UnsupportedOperationException();
            }

            return out.toByteArray();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Формирует имя файла
     * @param regEntryName исходное имя файла
     * @param info {@code бинарные данные} из которых формируется имя файла
     * @return сформированное имя файла
     */
    public static String getFileName(final String regEntryName, final byte[] info) {
        Preconditions.checkNotNull(info);
        // With a null name, the name is a size label built from the byte count. For 16 bytes the
        // label includes 16, and ".bin" is appended.
        return (regEntryName == null ? ("Размер(" + info.length + ")") : regEntryName) + ".bin";
    }
}
