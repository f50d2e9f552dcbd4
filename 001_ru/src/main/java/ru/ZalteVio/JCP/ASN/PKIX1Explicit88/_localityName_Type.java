/*
 * Maps a value between BER bytes and one of five ASN.1 string alternatives, kept in the inherited
 * choiceID and element fields. decode identifies the alternative by its universal tag, rewinds,
 * and lets the matching runtime string class read the full element. encode switches on choiceID
 * and writes that element back out. The same 0 to 32768 length bound applies in both directions.
 * An alternative must be chosen, by constructor, setter or decode, before encoding.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Tag;

/**
 * choiceID holds one of the five ids declared below, and element holds the value of that
 * alternative; setElement updates both together.
 */
public class _localityName_Type extends com.objsys.asn1j.runtime.Asn1Choice {

    // Constants
	
    public static final byte _UTF8STRING = (byte)1;
    public static final byte _PRINTABLESTRING = (byte)2;
    public static final byte _TELETEXSTRING = (byte)3;
    public static final byte _UNIVERSALSTRING = (byte)4;
    public static final byte _BMPSTRING = (byte)5;

    // Constructors
	
    public _localityName_Type() {
    }
    /**
     * Nothing here ties the id to the value's class. A mismatched pair such as _UTF8STRING with an
     * Asn1BMPString fails only when encode casts the element.
     */
    public _localityName_Type(byte id, com.objsys.asn1j.runtime.Asn1Type val) {
        setElement(id, val);
    }

    // Methods
	
	public String getElemName() {
	    // The returned names label the alternatives; ids outside 1 to 5 give "UNDEFINED".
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
	 * The setters pin the id to the argument's class, which avoids the mismatch possible with the
	 * two-argument constructor.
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

		// The tag and length are read only to pick the alternative. The mark is the point the
		// buffer returns to before the real decode.
		buffer.mark(8);
		stag = buffer.decodeTagAndLength(next);
		// The tag must be universal class, primitive form, number 12 (UTF8String). The following
		// branches test 19, 20, 28 and 30 for the other string types. A leading byte 0x13 means
		// tag 19 and takes the PrintableString branch.
		if (next.equals((short)0x00, (short)0x00, 12)) {
	        // The element decode runs with explicit true and consumes the tag and length itself,
	        // so the buffer must go back to the start of the header.
	        buffer.reset();
			com.objsys.asn1j.runtime.Asn1UTF8String val = new com.objsys.asn1j.runtime.Asn1UTF8String();
		    // Setting the element first means a failure in the next two steps leaves this
		    // alternative in place with incomplete content.
		    setElement (_UTF8STRING, val);
            element.decode(buffer, true, stag);
    // The bound is inclusive: a length of 32768 passes and 32769 throws.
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
     * Dispatches on the stored id, checks the length, and encodes the element with its own tag.
     */
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int numElems = 0;
        switch (choiceID) {
        case _UTF8STRING:
	    // If the length lies outside 0 to 32768, the exception is raised before the buffer is
	    // written.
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
        // Any id outside 1 to 5 ends here without writing anything.
        default:
            throw new com.objsys.asn1j.runtime.Asn1InvalidChoiceOptionException();
        }
    // The value is the length the element encode reports, header included; a ten-byte string with
    // a two-byte header gives 12.
    return numElems;
    }
}
