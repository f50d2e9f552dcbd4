/*
 * Converts one value between its BER bytes and a choice of five ASN.1 string types, keeping the
 * picked alternative in the inherited choiceID and element. decode reads the next tag, rewinds,
 * and passes the whole element to the matching runtime string class. encode does the reverse by
 * switching on choiceID. Both directions enforce the same length bound of 0 to 32768, so a decoded
 * value can be encoded again. A choice must be set, by a constructor, a set_ method or decode,
 * before encode is called.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;

/**
 * Each alternative is named by a byte from 1 to 5. setElement stores that byte in choiceID
 * together with the value, and every method below dispatches on it.
 */
public class _initials_Type extends com.objsys.asn1j.runtime.Asn1Choice {

    // Constants
	
    public static final byte _UTF8STRING = (byte)1;
    public static final byte _PRINTABLESTRING = (byte)2;
    public static final byte _TELETEXSTRING = (byte)3;
    public static final byte _UNIVERSALSTRING = (byte)4;
    public static final byte _BMPSTRING = (byte)5;

    // Constructors
	
    public _initials_Type() {
    }
    /**
     * The id is not checked against the value's class here. encode later casts the element to the
     * class its id implies, so the pair must match, for example _BMPSTRING with an Asn1BMPString.
     */
    public _initials_Type(byte id, com.objsys.asn1j.runtime.Asn1Type val) {
        setElement(id, val);
    }

    // Methods
	
	public String getElemName() {
	    // Any choiceID outside 1 to 5 yields "UNDEFINED" rather than an exception.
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
	    default:
	        return "UNDEFINED";
	    }
	}
	/**
	 * Each set_ method fixes the id for its argument type, so unlike the two-argument constructor
	 * the id and the class cannot disagree.
	 */
	public void set_utf8String(com.objsys.asn1j.runtime.Asn1UTF8String val) {
		setElement(_UTF8STRING, val);
	}
	public void set_printableString(com.objsys.asn1j.runtime.Asn1PrintableString val) {
		setElement(_PRINTABLESTRING, val);
	}
	public void set_teletexString(com.objsys.asn1j.runtime.Asn1T61String val) {
		setElement(_TELETEXSTRING, val);
	}
	public void set_universalString(com.objsys.asn1j.runtime.Asn1UniversalString val) {
		setElement(_UNIVERSALSTRING, val);
	}
	public void set_bmpString(com.objsys.asn1j.runtime.Asn1BMPString val) {
		setElement(_BMPSTRING, val);
	}


    // Decoder/Encoder functions

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int len) throws Asn1Exception,
               java.io.IOException {
        int stag = -1;
		Asn1Tag next = new Asn1Tag();

		// The mark lets the buffer be rewound once the tag and length have been read only to
		// choose the alternative.
		buffer.mark(8);
		// next receives the tag's class, form and number, and the returned content length is kept
		// in stag.
		stag = buffer.decodeTagAndLength(next);
		// Each test matches universal class, primitive form and a standard universal tag number:
		// 12 UTF8String, 19 PrintableString, 20 TeletexString, 28 UniversalString, 30 BMPString.
		// For example, header bytes 0x0C 0x05 give tag 12 and length 5 and take this branch.
		if (next.equals((short)0x00, (short)0x00, 12)) {
	        // The element decode below is told its tag is explicit, so it reads the tag and length
	        // itself. Without this reset it would start inside the content bytes.
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1UTF8String val = new com.objsys.asn1j.runtime.Asn1UTF8String();
		    // The choice is set before decoding, so if the decode or the length check throws, this
		    // object already holds the new, partly filled alternative.
		    setElement (_UTF8STRING, val);
            element.decode(buffer, true, stag);
    // A decoded length above 32768, say 40000, is rejected with a constraint violation naming the
    // field and the length.
    if ((val.getLength () < 0) || (val.getLength () > 32768)) 
        throw new com.objsys.asn1j.runtime.Asn1ConsVioException
            ("utf8String.getLength()", val.getLength ());
    
		}
		else if (next.equals((short)0x00, (short)0x00, 19)) {
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1PrintableString val = new com.objsys.asn1j.runtime.Asn1PrintableString();
		    setElement (_PRINTABLESTRING, val);
            element.decode(buffer, true, stag);
    if ((val.getLength () < 0) || (val.getLength () > 32768)) 
        throw new com.objsys.asn1j.runtime.Asn1ConsVioException
            ("printableString.getLength()", val.getLength ());
    
		}
		else if (next.equals((short)0x00, (short)0x00, 20)) {
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1T61String val = new com.objsys.asn1j.runtime.Asn1T61String();
		    setElement (_TELETEXSTRING, val);
            element.decode(buffer, true, stag);
    if ((val.getLength () < 0) || (val.getLength () > 32768)) 
        throw new com.objsys.asn1j.runtime.Asn1ConsVioException
            ("teletexString.getLength()", val.getLength ());
    
		}
		else if (next.equals((short)0x00, (short)0x00, 28)) {
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1UniversalString val = new com.objsys.asn1j.runtime.Asn1UniversalString();
		    setElement (_UNIVERSALSTRING, val);
            element.decode(buffer, true, stag);
    if ((val.getLength () < 0) || (val.getLength () > 32768)) 
        throw new com.objsys.asn1j.runtime.Asn1ConsVioException
            ("universalString.getLength()", val.getLength ());
    
		}
		else if (next.equals((short)0x00, (short)0x00, 30)) {
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1BMPString val = new com.objsys.asn1j.runtime.Asn1BMPString();
		    setElement (_BMPSTRING, val);
            element.decode(buffer, true, stag);
    if ((val.getLength () < 0) || (val.getLength () > 32768)) 
        throw new com.objsys.asn1j.runtime.Asn1ConsVioException
            ("bmpString.getLength()", val.getLength ());
    
		}
		else throw new com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException(buffer, next);
    }

    /**
     * Returns the length reported by the element's own encode, which always writes the element
     * with its tag because it is called with explicit true.
     */
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int numElems = 0;
        switch (choiceID) {
        case _UTF8STRING:
	    // The decode bound is checked again before anything is written, so an out-of-range value
	    // throws and leaves the buffer untouched.
	    if (((com.objsys.asn1j.runtime.Asn1UTF8String)getElement()).getLength () >= 0 && 
	        ((com.objsys.asn1j.runtime.Asn1UTF8String)getElement()).getLength () <= 32768) 
	        numElems += ((com.objsys.asn1j.runtime.Asn1UTF8String)getElement()).encode(buffer, true);
	    else 
    throw new com.objsys.asn1j.runtime.Asn1ConsVioException
        ("utf8String.getLength()", ((com.objsys.asn1j.runtime.Asn1UTF8String)getElement()).getLength());
		       
            break;
        case _PRINTABLESTRING:
	    if (((com.objsys.asn1j.runtime.Asn1PrintableString)getElement()).getLength () >= 0 && 
	        ((com.objsys.asn1j.runtime.Asn1PrintableString)getElement()).getLength () <= 32768) 
	        numElems += ((com.objsys.asn1j.runtime.Asn1PrintableString)getElement()).encode(buffer, true);
	    else 
    throw new com.objsys.asn1j.runtime.Asn1ConsVioException
        ("printableString.getLength()", ((com.objsys.asn1j.runtime.Asn1PrintableString)getElement()).getLength());
		       
            break;
        case _TELETEXSTRING:
	    if (((com.objsys.asn1j.runtime.Asn1T61String)getElement()).getLength () >= 0 && 
	        ((com.objsys.asn1j.runtime.Asn1T61String)getElement()).getLength () <= 32768) 
	        numElems += ((com.objsys.asn1j.runtime.Asn1T61String)getElement()).encode(buffer, true);
	    else 
    throw new com.objsys.asn1j.runtime.Asn1ConsVioException
        ("teletexString.getLength()", ((com.objsys.asn1j.runtime.Asn1T61String)getElement()).getLength());
		       
            break;
        case _UNIVERSALSTRING:
	    if (((com.objsys.asn1j.runtime.Asn1UniversalString)getElement()).getLength () >= 0 && 
	        ((com.objsys.asn1j.runtime.Asn1UniversalString)getElement()).getLength () <= 32768) 
	        numElems += ((com.objsys.asn1j.runtime.Asn1UniversalString)getElement()).encode(buffer, true);
	    else 
    throw new com.objsys.asn1j.runtime.Asn1ConsVioException
        ("universalString.getLength()", ((com.objsys.asn1j.runtime.Asn1UniversalString)getElement()).getLength());
		       
            break;
        case _BMPSTRING:
	    if (((com.objsys.asn1j.runtime.Asn1BMPString)getElement()).getLength () >= 0 && 
	        ((com.objsys.asn1j.runtime.Asn1BMPString)getElement()).getLength () <= 32768) 
	        numElems += ((com.objsys.asn1j.runtime.Asn1BMPString)getElement()).encode(buffer, true);
	    else 
    throw new com.objsys.asn1j.runtime.Asn1ConsVioException
        ("bmpString.getLength()", ((com.objsys.asn1j.runtime.Asn1BMPString)getElement()).getLength());
		       
            break;
        default:
            throw new com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException();
        }
    // For a five-byte string with a two-byte header the element reports 7, and that is what is
    // returned.
    return numElems;
    }
}
