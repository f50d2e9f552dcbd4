/*
 * Restricts an ASN.1 INTEGER to exactly 512 or 1024, checked after BER decoding and again before
 * encoding; the constructors accept any long.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_ParamSetSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Integer;

public class GostR3410_94_ParamSetParameters_t extends Asn1Integer
{
	public GostR3410_94_ParamSetParameters_t()
	{
	}
	
	public GostR3410_94_ParamSetParameters_t( long value )
	{
		super( value);
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		super.decode( decodeBuffer, elemIndefinite, elemLen );

		// The base decode has already stored the number, so a rejected input such as 768 leaves
		// value set when Asn1ConsVioException is thrown.
		if( !( ( ( value == 512 ) || ( value == 1024 ) ) ) )
		{
			throw new Asn1ConsVioException( "value", value );
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		// This catches values set through the constructor before they reach the buffer.
		if( !( ( ( value == 512 ) || ( value == 1024 ) ) ) )
		{
			throw new Asn1ConsVioException( "value", value );
		}

		return super.encode( encodeBuffer, explicit );
	}
	
}
