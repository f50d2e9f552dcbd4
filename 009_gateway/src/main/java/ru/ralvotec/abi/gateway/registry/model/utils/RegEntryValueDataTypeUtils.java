/*
 * Turns a raw registry value into text using a numeric data-type code, and reads numeric payloads
 * in little-endian byte order.
 */
package ru.ralvotec.abi.gateway.registry.model.utils;

import java.nio.charset.Charset;

import org.apache.commons.io.EndianUtils;

import ru.ralvotec.abi.gateway.registry.model.RegEntryValueDataType;
import ru.ralvotec.common.shared.util.EnumUtils;

public class RegEntryValueDataTypeUtils {

	public static String convertInfoToString(Integer dataType, byte[] info) {
		// A null payload returns null before the data-type code is even resolved.
		if (info==null) return null;
		try {
			RegEntryValueDataType valueType = EnumUtils.getByOrdinal(RegEntryValueDataType.class, dataType);

			switch (valueType) {
			case Integer:
			case Programm:
			case Icon:
				// Reads the first four bytes as a little-endian int, so {0x2A,0,0,0} gives "42";
				// Programm and Icon take this same path.
				return String.valueOf(EndianUtils.readSwappedInteger(info, 0));
			case Double:
				return String.valueOf(EndianUtils.readSwappedDouble(info, 0));
			case String:
				return new String(info, Charset.forName("Cp1251"));
			case Logical:
				// Any nonzero two-byte value becomes "1": {0x05,0x00} gives "1" and {0,0} gives
				// "0".
				short n = EndianUtils.readSwappedShort(info, 0);
				return String.valueOf(n==0?0:1);
			case Binary:
				throw new UnsupportedOperationException();
			case Table:
				throw new UnsupportedOperationException();
			default:
				throw new UnsupportedOperationException();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("Ошибка конвертирования. Неверный формат значения", e);
		}
		
	}

}
