package ru.ralvotec.abi.modules.stimate.config.gwt.shared.utils;

import com.google.common.base.Preconditions;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ClassIdResource;

/**
 * Вспомогательный класс для конвертации структуры 4 Int GUID в строку стандартного представления
 * Осуществляет преобразование данных прочитанных из .packagedefinition 
 * а его секции ClassIdResource и id в строку идентификатора конфигурации
 *
 */
public class ClassIdResourceUtils {

	/*
	 * Функция выполняет преобразование значений из ClassIdResource (полученных
	 * из .packagedefinition) в строку, которая является принятым идентификатором
	 * конфигурации АБИ
	 * 
	 * Так, например, входные значения
	 * 0xA3231CF1L, 0xE9FF4638L, 0xC37EEB90L, 0xA064CC3AL
	 * 
	 * Преобразуются в строку
	 * A3231CF1-4638-E9FF-90EB-7EC33ACC64A0
	 * 
	 */
	public static String getClassId(ClassIdResource classIdResource){
		
		// A null field fails here with NullPointerException before any formatting, so a partly
		// read ClassIdResource never yields a half-built id.
		Preconditions.checkNotNull(classIdResource);
		Preconditions.checkNotNull(classIdResource.getD1());
		Preconditions.checkNotNull(classIdResource.getD2());
		Preconditions.checkNotNull(classIdResource.getD3());
		Preconditions.checkNotNull(classIdResource.getD4());
		
		/*
		 * Идентификатор формируется следующим образом:
		 * 1. d1 выводится целиком восемью шестнадцатеричными цифрами
		 * 2. d2 разбивается на две половины:
		 * - логическое И со значением 0xFFFF и получение
		 *   (E9FF4638 & 0xFFFF) = 0x4638
		 * - сдвиг вправо на 16 значений и получение
		 *   (E9FF4638 >>> 16) = 0xE9FF
		 * 3. значения d3 и d4 разбиваются сдвигами вправо на 1,2 и 3 байта,
		 *    байты выводятся начиная с младшего, без учета знака
		 * 
		 */
		
		StringBuilder buff = new StringBuilder(); 
		buff.append(hex(classIdResource.getD1(), 8));
		buff.append("-");
		
		// The low 16 bits of d2 come first and the high 16 bits second, so 0xE9FF4638 gives
		// 4638-E9FF, not E9FF-4638.
		int work = classIdResource.getD2() & 0xFFFF;
		buff.append(hex(work, 4));
		buff.append("-");
		
		// The unsigned shift keeps the sign bit from filling the high half, so a negative d2 still
		// yields exactly four hex digits.
		work = classIdResource.getD2() >>> 16;
		buff.append(hex(work, 4));	
		buff.append("-");
		
		// The bytes of d3 and d4 are written least significant first, so 0xC37EEB90 gives
		// 90EB-7EC3.
		work = classIdResource.getD3() & 0xFF;
		buff.append(hex(work, 2));
		
		work = (classIdResource.getD3() & 0xFF00) >>> 8;
		buff.append(hex(work, 2));
		buff.append("-");
		
		work = (classIdResource.getD3() & 0xFF0000) >>> 16;
		buff.append(hex(work, 2));
		
		// The mask is taken before the unsigned shift, so the top byte stays between 0 and 255 and
		// prints as two digits.
		work = (classIdResource.getD3() & 0xFF000000) >>> 24;
		buff.append(hex(work, 2));
		
		work = classIdResource.getD4() & 0xFF;
		buff.append(hex(work, 2));
		
		work = (classIdResource.getD4() & 0xFF00) >>> 8;
		buff.append(hex(work, 2));
		
		work = (classIdResource.getD4() & 0xFF0000) >>> 16;
		buff.append(hex(work, 2));
		
		work = (classIdResource.getD4() & 0xFF000000) >>> 24;
		buff.append(hex(work, 2));			
		
		// Integer.toHexString gives lower case; the call turns the result to upper case.
		return buff.toString().toUpperCase();
	}

	/** value as hex, zero-padded on the left to digits (String.format("%0NX") is not in GWT's emulation) */
	private static String hex(int value, int digits) {
		String s = "0000000" + Integer.toHexString(value);
		return s.substring(s.length() - digits);
	}
}
