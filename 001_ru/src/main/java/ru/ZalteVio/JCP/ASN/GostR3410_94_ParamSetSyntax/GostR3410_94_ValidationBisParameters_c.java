/*
 * Restricts an ASN.1 INTEGER to 0 through 4294967295, checked after BER decoding and before
 * encoding but not in the constructors.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_ParamSetSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Integer;

public class GostR3410_94_ValidationBisParameters_c extends Asn1Integer
{
	public GostR3410_94_ValidationBisParameters_c()
	{
	}
	
	public GostR3410_94_ValidationBisParameters_c( long value )
	{
		super( value);
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		super.decode( decodeBuffer, elemIndefinite, elemLen );

		// 4294967295 is 2 to the 32nd minus 1, the largest unsigned 32-bit number. Because value
		// is a long, 4294967296 or -1 is held exactly and then rejected with Asn1ConsVioException.
		if( !( ( ( value >= 0 ) && ( value <= 4294967295L ) ) ) )
		{
			throw new Asn1ConsVioException( "value", value );
		}
	}

	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		// The same bounds are applied before anything is written to the buffer.
		if( !( ( ( value >= 0 ) && ( value <= 4294967295L ) ) ) )
		{
			throw new Asn1ConsVioException( "value", value );
		}

		return super.encode( encodeBuffer, explicit );
	}
	
}
