/*
 * Holds one value as a choice among five ASN.1 string types and moves it between BER bytes and
 * that choice. The choice lives in the inherited choiceID and element. decode picks the
 * alternative from the next universal tag, rewinds, and lets the runtime string class parse the
 * element. encode reads choiceID back to find the class to cast to. Lengths from 0 to 32768 are
 * accepted on both paths, and a choice must be in place before encode runs.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;

/**
 * All dispatch below goes through choiceID, which setElement sets to an id from 1 to 5 alongside
 * the value it stores in element.
 */
public class _name_Type extends com.objsys.asn1j.runtime.Asn1Choice {

    // Constants
	
    public static final byte _UTF8STRING = (byte)1;
    public static final byte _PRINTABLESTRING = (byte)2;
    public static final byte _TELETEXSTRING = (byte)3;
    public static final byte _UNIVERSALSTRING = (byte)4;
    public static final byte _BMPSTRING = (byte)5;

    // Constructors
	
    public _name_Type() {
    }
    /**
     * The pair is stored as given. encode relies on the value being of the class the id names, for
     * example an Asn1T61String for _TELETEXSTRING.
     */
    public _name_Type(byte id, com.objsys.asn1j.runtime.Asn1Type val) {
        setElement(id, val);
    }

    // Methods
	
	public String getElemName() {
	    // Unknown ids map to "UNDEFINED" instead of throwing.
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
	 * Because the id is fixed per setter, a value set this way always matches the class encode
	 * casts to.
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

		// Marks the current position so the header can be read to choose the alternative and then
		// re-read.
		buffer.mark(8);
		// The tag is decoded into next, and the content length it announces is returned into stag.
		stag = buffer.decodeTagAndLength(next);
		// Checks for universal class, primitive form and tag 12. The branches below check 19, 20,
		// 28 and 30 in turn. Header bytes 0x1E 0x04 give tag 30 and select the BMPString branch.
		if (next.equals((short)0x00, (short)0x00, 12)) {
	        // Goes back to the tag so the explicit element decode below reads the header itself
	        // instead of starting in the content.
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1UTF8String val = new com.objsys.asn1j.runtime.Asn1UTF8String();
		    // Setting the element before the decode means an exception below still leaves this
		    // alternative selected.
		    setElement (_UTF8STRING, val);
            element.decode(buffer, true, stag);
    // Lengths from 0 through 32768 are accepted; anything outside throws a constraint violation
    // carrying the length.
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
     * Each case casts the element to its alternative's class, checks the length, and encodes it
     * with the tag.
     */
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int numElems = 0;
        switch (choiceID) {
        case _UTF8STRING:
	    // The check precedes the write, so a rejected value adds nothing to the buffer.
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
        // Any id outside 1 to 5 throws here and writes nothing.
        default:
            throw new com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException();
        }
    // Returns the length reported by the element encode, for example 5 for a three-byte string
    // with a two-byte header.
    return numElems;
    }
}
