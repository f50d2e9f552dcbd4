package ru.ZalteVio.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1BMPString;
import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Choice;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1T61String;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTF8String;
import com.objsys.asn1j.runtime.Asn1UniversalString;

import java.io.IOException;

/**
 * Выбор строкового типа для поля nameAssigner структуры EDIPartyName
 */
public class EDIPartyName_nameAssigner extends Asn1Choice {

	/* контекстный конструированный тэг [0] поля nameAssigner */
	public static final Asn1Tag TAG = new Asn1Tag((short) 128, (short) 32, 0);

	/**
	 * Choice IDs are stored in choiceID and select the alternative in getElemName, decode and
	 * encode. They must stay distinct, and the set_ methods must pair each ID with its matching
	 * type.
	 */
	public static final byte _UTF8STRING = 1;

	public static final byte _PRINTABLESTRING = 2;

	public static final byte _TELETEXSTRING = 3;

	public static final byte _UNIVERSALSTRING = 4;

	public static final byte _BMPSTRING = 5;

	/* инициализация структуры данных */
	public EDIPartyName_nameAssigner() {
	}

	/**
	 * Конструктор инициализации структуры.
	 * 
	 * @param tag
	 *            Идентификатор выбора (см. описание констант выше).
	 * @param setElem
	 *            Экземпляр выбранного типа.
	 */
	public EDIPartyName_nameAssigner(byte tag, Asn1Type setElem) {
		setElement(tag, setElem);
	}

	/* читабельные наименования типов нетерминалов */
	public String getElemName() {
		// The names match the field names used in the Asn1ConsVioException messages. Any choice ID
		// outside 1..5, including the unset default, yields "UNDEFINED".
		switch (choiceID) {
		case _UTF8STRING:
			return "utf8String";
		case _PRINTABLESTRING:
			return "printableString";
		case _TELETEXSTRING:
			return "teletexString";
		case _UNIVERSALSTRING:
			return "universalString";
		case _BMPSTRING:
			return "bmpString";
		}
		return "UNDEFINED";
	}

	/* install/modify nonterminal "utf8String" with strict type */
	/**
	 * Устанавливает выбор utf8String
	 * 
	 * @param val
	 *            Данные типа Asn1UTF8String
	 */
	public void set_utf8String(Asn1UTF8String val) {
		setElement(_UTF8STRING, val);
	}

	/* install/modify nonterminal "printableString" with strict type */
	/**
	 * Устанавливает выбор printableString
	 * 
	 * @param val
	 *            Данные типа Asn1PrintableString
	 */
	public void set_printableString(Asn1PrintableString val) {
		setElement(_PRINTABLESTRING, val);
	}

	/* install/modify nonterminal "teletexString" with strict type */
	/**
	 * Устанавливает выбор teletexString
	 * 
	 * @param val
	 *            Данные типа Asn1T61String
	 */
	public void set_teletexString(Asn1T61String val) {
		setElement(_TELETEXSTRING, val);
	}

	/* install/modify nonterminal "universalString" with strict type */
	/**
	 * Устанавливает выбор universalString
	 * 
	 * @param val
	 *            Данные типа Asn1UniversalString
	 */
	public void set_universalString(Asn1UniversalString val) {
		setElement(_UNIVERSALSTRING, val);
	}

	/* install/modify nonterminal "bmpString" with strict type */
	/**
	 * Устанавливает выбор bmpString
	 * 
	 * @param val
	 *            Данные типа Asn1BMPString
	 */
	public void set_bmpString(Asn1BMPString val) {
		setElement(_BMPSTRING, val);
	}

	/**
	 * Декодирует BER-контент
	 * 
	 * @param reader
	 *            Буфер с BER-контентом
	 * @param explicit
	 *            true - сначала считываются и проверяются тэг TAG и длина,
	 *            false - тэг уже считан, длина передаётся в len.
	 * @param len
	 *            Длина данных
	 * @throws Asn1Exception
	 * @throws IOException
	 */
	public void decode(Asn1BerDecodeBuffer reader, boolean explicit, int len)
			throws Asn1Exception, IOException {
		if (explicit) {
			// matchTag checks the outer [0] tag and returns its content length. When explicit is
			// false, the caller must pass that length in len. decodeTagAndValue does not check the
			// chosen element against len.
			len = matchTag(reader, TAG);
		}
		/*
		 * Определить выбранный элемент по его тэгу и декодировать его
		 */
		decodeTagAndValue(reader, len);
	}

	/* декодирует выбранный элемент согласно его тэгу */
	private void decodeTagAndValue(Asn1BerDecodeBuffer reader, int len)
			throws Asn1Exception, IOException {
		/* прочитать тэг и длину элемента */
		Asn1Tag tag = new Asn1Tag();
		// Mark before reading the inner tag and length, so reset() can rewind to the start of the
		// element. Each branch decodes it with explicit=true, which reads the tag again. A mark
		// limit of 8 bytes covers the tag and length octets before the reset.
		reader.mark(8);
		int vlen = reader.decodeTagAndLength(tag);
		/*
		 * вернуться к началу элемента и декодировать его согласно тэгу
		 */
		if (tag.equals((short) 0, (short) 0, 12)) {
			reader.reset();
			Asn1UTF8String elem0 = new Asn1UTF8String();
			// The element is set as the choice before it is decoded. If decode throws, this object
			// still holds the partly filled element under the new choice ID.
			setElement(_UTF8STRING, elem0);
			elem0.decode(reader, true, vlen);
			// Both decode and encode enforce a size bound of 1 to 32768 on every alternative.
			// Empty strings are rejected as well as oversized ones, so a value that fails encode
			// here also fails on decode.
			if ((elem0.getLength() < 1) || (elem0.getLength() > 32768)) {
				throw new Asn1ConsVioException("utf8String.getLength()",
						elem0.getLength());
			}
		} else if (tag.equals((short) 0, (short) 0, 19)) {
			reader.reset();
			Asn1PrintableString elem0 = new Asn1PrintableString();
			setElement(_PRINTABLESTRING, elem0);
			elem0.decode(reader, true, vlen);
			if ((elem0.getLength() < 1) || (elem0.getLength() > 32768)) {
				throw new Asn1ConsVioException("printableString.getLength()",
						elem0.getLength());
			}
		} else if (tag.equals((short) 0, (short) 0, 20)) {
			reader.reset();
			Asn1T61String elem0 = new Asn1T61String();
			setElement(_TELETEXSTRING, elem0);
			elem0.decode(reader, true, vlen);
			if ((elem0.getLength() < 1) || (elem0.getLength() > 32768)) {
				throw new Asn1ConsVioException("teletexString.getLength()",
						elem0.getLength());
			}
		} else if (tag.equals((short) 0, (short) 0, 28)) {
			reader.reset();
			Asn1UniversalString elem0 = new Asn1UniversalString();
			setElement(_UNIVERSALSTRING, elem0);
			elem0.decode(reader, true, vlen);
			if ((elem0.getLength() < 1) || (elem0.getLength() > 32768)) {
				throw new Asn1ConsVioException("universalString.getLength()",
						elem0.getLength());
			}
		} else if (tag.equals((short) 0, (short) 0, 30)) {
			reader.reset();
			Asn1BMPString elem0 = new Asn1BMPString();
			setElement(_BMPSTRING, elem0);
			elem0.decode(reader, true, vlen);
			if ((elem0.getLength() < 1) || (elem0.getLength() > 32768)) {
				throw new Asn1ConsVioException("bmpString.getLength()",
						elem0.getLength());
			}
		} else {
			throw new Asn1InvalidChoiceOptionException(reader, tag);
		}
	}

	/**
	 * Кодирует класс в BER-контент
	 * 
	 * @param writer
	 *            Буфер для записи закодированных данных
	 * @param explicit
	 *            true - дополнительно записываются тэг TAG и длина,
	 *            false - записывается только выбранный элемент.
	 * @throws Asn1Exception
	 */
	public int encode(Asn1BerEncodeBuffer writer, boolean explicit)
			throws Asn1Exception {
		int result = 0;
		/* кодирование выбранного элемента в BER */
		switch ((int) choiceID) {
		case _UTF8STRING:
			// The cast assumes the element matches choiceID. setElement(tag, setElem) in the
			// two-argument constructor does not enforce this, so a mismatched pair fails here with
			// ClassCastException.
			Asn1UTF8String elem1 = (Asn1UTF8String) getElement();
			if ((elem1.getLength() >= 1) && (elem1.getLength() <= 32768)) {
				result += elem1.encode(writer, true);
			} else {
				throw new Asn1ConsVioException("utf8String.getLength()",
						elem1.getLength());
			}
			break;
		case _PRINTABLESTRING:
			Asn1PrintableString elem2 = (Asn1PrintableString) getElement();
			if ((elem2.getLength() >= 1) && (elem2.getLength() <= 32768)) {
				result += elem2.encode(writer, true);
			} else {
				throw new Asn1ConsVioException("printableString.getLength()",
						elem2.getLength());
			}
			break;
		case _TELETEXSTRING:
			Asn1T61String elem3 = (Asn1T61String) getElement();
			if ((elem3.getLength() >= 1) && (elem3.getLength() <= 32768)) {
				result += elem3.encode(writer, true);
			} else {
				throw new Asn1ConsVioException("teletexString.getLength()",
						elem3.getLength());
			}
			break;
		case _UNIVERSALSTRING:
			Asn1UniversalString elem4 = (Asn1UniversalString) getElement();
			if ((elem4.getLength() >= 1) && (elem4.getLength() <= 32768)) {
				result += elem4.encode(writer, true);
			} else {
				throw new Asn1ConsVioException("universalString.getLength()",
						elem4.getLength());
			}
			break;
		case _BMPSTRING:
			Asn1BMPString elem5 = (Asn1BMPString) getElement();
			if ((elem5.getLength() >= 1) && (elem5.getLength() <= 32768)) {
				result += elem5.encode(writer, true);
			} else {
				throw new Asn1ConsVioException("bmpString.getLength()",
						elem5.getLength());
			}
			break;
		// A new instance with no choice set reaches this branch, so encode requires a prior set_
		// call or a decode.
		default:
			/* выбор не установлен или недопустим */
			throw new Asn1InvalidChoiceOptionException();
		}
		/* записать заголовок контента: тэг и длину */
		if (explicit) {
			// Wrapping with TAG here makes the output [0] constructed, for example [0] followed by
			// a UTF8String TLV. The returned count covers both headers.
			result += writer.encodeTagAndLength(TAG, result);
		}
		return result;
	}

}
