/*
 * Wraps an ASN.1 OCTET STRING that must hold exactly 64 or 128 bytes. This is checked after BER
 * decoding and before encoding; the constructors store any length.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1ValueParseException;

public class GostR3410_94_PublicKey extends Asn1OctetString
{
	public GostR3410_94_PublicKey()
	{
	}

	public GostR3410_94_PublicKey( byte[] value )
	{
		super( value);
	}
	
	public GostR3410_94_PublicKey( byte[] buffer
                                 , int    offset
                                 , int    length )
	{
		super( buffer, offset, length);
	}
	
	public GostR3410_94_PublicKey( String value ) throws Asn1ValueParseException
	{
		super( value);
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		super.decode( decodeBuffer, elemIndefinite, elemLen );

		// Only the two exact sizes pass. A length between them, such as 96, is rejected just like
		// shorter or longer ones, with Asn1ConsVioException carrying the length.
		if( !( ( ( getLength() == 64 ) || ( getLength() == 128 ) ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		// Repeats the decode rule so a value of the wrong size set through a constructor fails
		// before the buffer is touched.
		if( !( ( ( getLength() == 64 ) || ( getLength() == 128 ) ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}

		return super.encode( encodeBuffer, explicit );
	}
	
}
