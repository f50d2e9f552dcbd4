/*
 * Holds an 8-byte OCTET STRING iv and the OID of a GOST 28147-89 parameter set, and converts them
 * to and from BER. decode reads the two elements in order. It rejects a missing element, an iv of
 * any other length, and a further OCTET STRING or OID after the second element. encode checks the
 * iv length first and then writes the two elements last-first.
 */
package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

/**
 * SEQUENCE { iv OCTET STRING (SIZE (8)), encryptionParamSet OBJECT IDENTIFIER }.
 */
public class Gost28147_89_Parameters extends Asn1Type
{
	public Asn1OctetString iv;
	public Gost28147_89_ParamSet encryptionParamSet;

	public Gost28147_89_Parameters()
	{
	}

	public Gost28147_89_Parameters( Asn1OctetString iv, Gost28147_89_ParamSet encryptionParamSet )
	{
		this.iv = iv;
		this.encryptionParamSet = encryptionParamSet;
	}

	public void init()
	{
		iv = null;
		encryptionParamSet = null;
	}

	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean explicit
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		int len = explicit ? matchTag( decodeBuffer, Asn1Tag.SEQUENCE ) : elemLen;

		init();
		Asn1BerDecodeContext subCtx = new Asn1BerDecodeContext( decodeBuffer, len );
		IntHolder holder = new IntHolder();

		// 4 is the universal OCTET STRING tag
		if( !subCtx.matchElemTag( ( short )0, ( short )0, 4, holder, false ) )
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}
		iv = new Asn1OctetString();
		iv.decode( decodeBuffer, true, holder.value );
		// The SIZE (8) bound is checked only after the content is read, so a 16-byte value is
		// fully consumed and then rejected with its length 16.
		if( iv.getLength() != 8 )
		{
			throw new Asn1ConsVioException( "iv.getLength()", iv.getLength() );
		}

		// 6 is the universal OBJECT IDENTIFIER tag
		if( !subCtx.matchElemTag( ( short )0, ( short )0, 6, holder, false ) )
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}
		encryptionParamSet = new Gost28147_89_ParamSet();
		encryptionParamSet.decode( decodeBuffer, true, holder.value );

		// Bytes left after the two elements are only peeked at, not read. Decoding fails as out of
		// order only when the next tag is another OCTET STRING or OBJECT IDENTIFIER; any other tag
		// passes.
		if( !subCtx.expired() )
		{
			Asn1Tag tag = decodeBuffer.peekTag();
			if( tag.equals( ( short )0, ( short )0, 4 ) || tag.equals( ( short )0, ( short )0, 6 ) )
			{
				throw new Asn1SeqOrderException();
			}
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer, boolean explicit ) throws Asn1Exception
	{
		if( iv.getLength() != 8 )
		{
			throw new Asn1ConsVioException( "iv.getLength()", iv.getLength() );
		}
		// encryptionParamSet comes second in the SEQUENCE, so it is written first into the
		// last-first buffer; both fields must be non-null.
		int totalLen = encryptionParamSet.encode( encodeBuffer, true );
		totalLen += iv.encode( encodeBuffer, true );
		if( explicit )
		{
			totalLen += encodeBuffer.encodeTagAndLength( Asn1Tag.SEQUENCE, totalLen );
		}
		return totalLen;
	}
}
