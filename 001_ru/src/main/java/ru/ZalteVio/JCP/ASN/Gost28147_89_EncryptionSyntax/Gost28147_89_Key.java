/*
 * Wraps an ASN.1 OCTET STRING whose content must be exactly 32 bytes. The size is enforced only
 * when BER decoding or encoding, not in the constructors.
 */
package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1ValueParseException;

public class Gost28147_89_Key extends Asn1OctetString
{
	public Gost28147_89_Key()
	{
	}

	public Gost28147_89_Key( byte[] value )
	{
		super( value);
	}
	
	public Gost28147_89_Key( byte[] buffer
                           , int    offset
                           , int    length )
	{
		super( buffer, offset, length);
	}
	
	public Gost28147_89_Key( String value ) throws Asn1ValueParseException
	{
		super( value);
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		super.decode( decodeBuffer, elemIndefinite, elemLen );

		// The base decode has already read the bytes when this check runs. A 16-byte string, for
		// example, raises Asn1ConsVioException carrying the name getLength() and the length 16.
		if( !( ( getLength() == 32 ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		// Checking before encoding stops a wrongly sized value set through a constructor from
		// reaching the buffer.
		if( !( ( getLength() == 32 ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}

		return super.encode( encodeBuffer, explicit );
	}
	
}
