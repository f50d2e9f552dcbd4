/*
 * Wraps an ASN.1 BIT STRING whose getLength must lie between 256 and 512 inclusive. The bound is
 * checked after BER decoding and before encoding, while the constructors accept any length.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_PKISyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1BitString;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ValueParseException;

import java.util.BitSet;

public class GostR3410_94_CertificateSignature extends Asn1BitString
{
	public GostR3410_94_CertificateSignature()
	{
		// 64 bytes give room for 512 bits, the upper bound allowed by the length check.
		value = new byte[64];
	}
	
	public GostR3410_94_CertificateSignature( int len
                                            , byte[] value )
	{
		super( len, value );
	}
	
	public GostR3410_94_CertificateSignature( boolean[] value )
	{
		super( value);
	}
	
	public GostR3410_94_CertificateSignature( String value ) throws Asn1ValueParseException
	{
		super( value);
	}
	
	public GostR3410_94_CertificateSignature( BitSet value )
	{
		super( value);
	}

	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		super.decode( decodeBuffer, elemIndefinite, elemLen );

		// Both ends are inclusive: a length of 256 or 512 passes, while 255 or 513 raises
		// Asn1ConsVioException with the offending length.
		if( !( ( ( getLength() >= 256 ) && ( getLength() <= 512 ) ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		// Same bounds as decode, tested before any bytes are written.
		if( !( ( ( getLength() >= 256 ) && ( getLength() <= 512 ) ) ) )
		{
			throw new Asn1ConsVioException( "getLength()", getLength() );
		}

		return super.encode( encodeBuffer, explicit );
	}
	
}
