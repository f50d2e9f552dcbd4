/*
 * Represents an ASN.1 CHOICE of five string types and reads and writes it in BER. The inherited
 * element and choiceID fields tie everything together. Setters store a typed string under its
 * identifier, and decode picks the alternative by looking ahead at the universal tag. encode
 * switches on choiceID and lets the element write its own header. Decoding and encoding both
 * reject a string whose length lies outside 0 to 32768.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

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

public class _title_Type
	extends		Asn1Choice {

		/**
		 * Values kept in choiceID. Each one is matched against a concrete string class in decode,
		 * encode, getElemName and the setters, and those must stay in step.
		 */
		public static final byte _UTF8STRING	= 1;
		public static final byte _PRINTABLESTRING	= 2;
		public static final byte _TELETEXSTRING	= 3;
		public static final byte _UNIVERSALSTRING	= 4;
		public static final byte _BMPSTRING	= 5;

	public _title_Type () {
	}


	public _title_Type (byte choiceId, Asn1Type value) {
		setElement (choiceId, value);
	}

	/**
	 * Maps choiceID to the field name. Anything but 1 to 5, including an unset choice, gives
	 * UNDEFINED.
	 */
	public String getElemName () {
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
 
	/**
	 * Storing through a typed setter keeps choiceID consistent with the element class that encode
	 * casts to. The generic constructor accepts any pairing.
	 */
	public void set_utf8String (Asn1UTF8String val) {
		setElement (_UTF8STRING, val);
	}
 
	public void set_printableString (Asn1PrintableString val) {
		setElement (_PRINTABLESTRING, val);
	}
 
	public void set_teletexString (Asn1T61String val) {
		setElement (_TELETEXSTRING, val);
	}
 
	public void set_universalString (Asn1UniversalString val) {
		setElement (_UNIVERSALSTRING, val);
	}
 
	public void set_bmpString (Asn1BMPString val) {
		setElement (_BMPSTRING, val);
	}

	public void decode
		(Asn1BerDecodeBuffer	_b_
		,boolean			explicit
		,int				len
		) throws Asn1Exception,
			 IOException {

		int		tanmlen= len;
		Asn1Tag	t = new Asn1Tag ();

		// Records the current position so the header just read can be pushed back after the tag
		// has chosen an alternative.
		_b_.mark (8);
		tanmlen = _b_.decodeTagAndLength (t);

		// Universal primitive tags: 12 selects UTF8String, 19 PrintableString, 20 TeletexString,
		// 28 UniversalString and 30 BMPString. Anything else reaches
		// Asn1InvalidChoiceOptionException with the read tag.
		if (t.equals ((short) 0, (short) 0, 12)) {

			// The reset is needed because the element decodes explicitly and expects to find the
			// tag and length still ahead of it.
			_b_.reset ();
		    element = new Asn1UTF8String ();
		    // The new alternative is installed before its contents are read, so a failure
		    // afterwards leaves this object switched to it.
		    choiceID = _UTF8STRING;
			element.decode (_b_, true, tanmlen);
				// Rejects lengths above 32768, with the limit itself allowed. For example, 40000
				// characters throws Asn1ConsVioException naming utf8String.getLength().
				if
				(	((Asn1UTF8String)element).getLength() < 0
				||	((Asn1UTF8String)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("utf8String.getLength()"
					,((Asn1UTF8String)element).getLength()
					);

		} else if (t.equals ((short) 0, (short) 0, 19)) {

			_b_.reset ();
		    element = new Asn1PrintableString ();
		    choiceID = _PRINTABLESTRING;
			element.decode (_b_, true, tanmlen);
				if
				(	((Asn1PrintableString)element).getLength() < 0
				||	((Asn1PrintableString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("printableString.getLength()"
					,((Asn1PrintableString)element).getLength()
					);

		} else if (t.equals ((short) 0, (short) 0, 20)) {

			_b_.reset ();
		    element = new Asn1T61String ();
		    choiceID = _TELETEXSTRING;
			element.decode (_b_, true, tanmlen);
				if
				(	((Asn1T61String)element).getLength() < 0
				||	((Asn1T61String)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("teletexString.getLength()"
					,((Asn1T61String)element).getLength()
					);

		} else if (t.equals ((short) 0, (short) 0, 28)) {

			_b_.reset ();
		    element = new Asn1UniversalString ();
		    choiceID = _UNIVERSALSTRING;
			element.decode (_b_, true, tanmlen);
				if
				(	((Asn1UniversalString)element).getLength() < 0
				||	((Asn1UniversalString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("universalString.getLength()"
					,((Asn1UniversalString)element).getLength()
					);

		} else if (t.equals ((short) 0, (short) 0, 30)) {

			_b_.reset ();
		    element = new Asn1BMPString ();
		    choiceID = _BMPSTRING;
			element.decode (_b_, true, tanmlen);
				if
				(	((Asn1BMPString)element).getLength() < 0
				||	((Asn1BMPString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("bmpString.getLength()"
					,((Asn1BMPString)element).getLength()
					);

		} else
			throw new Asn1InvalidChoiceOptionException (_b_, t);
	}

	public int encode
		(Asn1BerEncodeBuffer	_b_
		,boolean			explicit
		) throws Asn1Exception {

		// Accumulates the byte count returned by the element's explicit encoding, which covers its
		// tag, length and contents.
		int retLen = 0;
		switch (choiceID) {
 
			case _UTF8STRING:
				// Validation comes first, so a string longer than 32768 fails before the buffer
				// receives any bytes.
				if
				(	((Asn1UTF8String)element).getLength() < 0
				||	((Asn1UTF8String)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("utf8String.getLength()"
					,((Asn1UTF8String)element).getLength()
					);
				retLen += element.encode
					(_b_, true);
			break;

			case _PRINTABLESTRING:
				if
				(	((Asn1PrintableString)element).getLength() < 0
				||	((Asn1PrintableString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("printableString.getLength()"
					,((Asn1PrintableString)element).getLength()
					);
				retLen += element.encode
					(_b_, true);
			break;

			case _TELETEXSTRING:
				if
				(	((Asn1T61String)element).getLength() < 0
				||	((Asn1T61String)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("teletexString.getLength()"
					,((Asn1T61String)element).getLength()
					);
				retLen += element.encode
					(_b_, true);
			break;

			case _UNIVERSALSTRING:
				if
				(	((Asn1UniversalString)element).getLength() < 0
				||	((Asn1UniversalString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("universalString.getLength()"
					,((Asn1UniversalString)element).getLength()
					);
				retLen += element.encode
					(_b_, true);
			break;

			case _BMPSTRING:
				if
				(	((Asn1BMPString)element).getLength() < 0
				||	((Asn1BMPString)element).getLength() > 32768
				)
					throw new Asn1ConsVioException
					("bmpString.getLength()"
					,((Asn1BMPString)element).getLength()
					);
				retLen += element.encode
					(_b_, true);
			break;

			default:

			  // Thrown when choiceID names none of the five alternatives, as on a freshly
			  // constructed object with nothing set.
			  throw new Asn1InvalidChoiceOptionException ();
		}

		return	retLen;
	}

} /* _title_Type */
