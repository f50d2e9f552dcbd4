/*
 * Models a BER SEQUENCE of two required INTEGER components, x0 and c, followed by an optional
 * INTEGER d. x0 and c use GostR3410_94_ValidationBisParameters_c, which bounds them to 0 through
 * 4294967295 on decode and encode. Decoding resets the fields with init and reads the components
 * in order; encoding writes them in reverse and adds the SEQUENCE header on request.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_94_ParamSetSyntax;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Integer;
import com.objsys.asn1j.runtime.Asn1MissingRequiredException;
import com.objsys.asn1j.runtime.Asn1SeqOrderException;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.IntHolder;

public class GostR3410_94_ValidationBisParameters extends Asn1Type
{
	public GostR3410_94_ValidationBisParameters_c x0;
	public GostR3410_94_ValidationBisParameters_c c;
	/**
	 * Optional and unbounded here: null means absent, and the field is then omitted on encode.
	 */
	public Asn1Integer d;
	
	public GostR3410_94_ValidationBisParameters()
	{
	}
	
	public GostR3410_94_ValidationBisParameters( GostR3410_94_ValidationBisParameters_c x0
                                               , GostR3410_94_ValidationBisParameters_c c
                                               , Asn1Integer d )
	{
		this.x0 = x0;
		this.c = c;
		this.d = d;
	}
	
	/**
	 * Leaves d null, so the encoding carries only x0 and c.
	 */
	public GostR3410_94_ValidationBisParameters( GostR3410_94_ValidationBisParameters_c x0
                                               , GostR3410_94_ValidationBisParameters_c c )
	{
		this.x0 = x0;
		this.c = c;
	}
	
	public GostR3410_94_ValidationBisParameters( long x0_value
                                               , long c_value
                                               , long d_value )
	{
		x0 = new GostR3410_94_ValidationBisParameters_c( x0_value );
		c = new GostR3410_94_ValidationBisParameters_c( c_value );
		d = new Asn1Integer( d_value );
	}
	
	public GostR3410_94_ValidationBisParameters( long x0_value
                                               , long c_value )
	{
		x0 = new GostR3410_94_ValidationBisParameters_c( x0_value );
		c = new GostR3410_94_ValidationBisParameters_c( c_value );
	}
	
	/**
	 * Called first by decode so that a d from an earlier value does not linger when the next input
	 * has only two integers.
	 */
	public void init()
	{
		x0 = null;
		c = null;
		d = null;
	}
	
	public void decode( Asn1BerDecodeBuffer decodeBuffer
                      , boolean elemIndefinite
                      , int elemLen ) throws Asn1Exception, java.io.IOException
	{
		// With the flag true, the SEQUENCE header is read here; otherwise elemLen is the content
		// length.
		int len = elemIndefinite ? matchTag( decodeBuffer, Asn1Tag.SEQUENCE ) : elemLen;

		init();
		Asn1BerDecodeContext subCtx = new Asn1BerDecodeContext( decodeBuffer, len );
		IntHolder holder = new IntHolder();

		// 2 is the universal INTEGER tag
		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			x0 = new GostR3410_94_ValidationBisParameters_c();
			x0.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			c = new GostR3410_94_ValidationBisParameters_c();
			c.decode( decodeBuffer, true, holder.value );
		}
		else
		{
			throw new Asn1MissingRequiredException( decodeBuffer );
		}

		// d has the same tag as x0 and c, so a third integer in the sequence is always taken as d.
		if( subCtx.matchElemTag( ( short )0, ( short )0, 2, holder, false ) )
		{
			d = new Asn1Integer();
			d.decode( decodeBuffer, true, holder.value );
		}

		// A fourth integer has no slot, so it is reported as a sequence order error rather than
		// ignored.
		if( !subCtx.expired() )
		{
			Asn1Tag tag3 = decodeBuffer.peekTag();

			if( tag3.equals( ( short )0, ( short )0, 2 ) )
			{
				throw new Asn1SeqOrderException();
			}
		}
	}
	
	public int encode( Asn1BerEncodeBuffer encodeBuffer
                     , boolean explicit )
		throws com.objsys.asn1j.runtime.Asn1Exception
	{
		int totalLen = 0;

		// The buffer is filled from its end, so d goes first and x0 last. x0 and c must be set
		// before encoding.
		if( d != null )
		{
			totalLen += d.encode( encodeBuffer, true );
		}

		totalLen += c.encode( encodeBuffer, true );
		totalLen += x0.encode( encodeBuffer, true );

		if( explicit )
		{
			// The header comes after the content because its length is totalLen; explicit false
			// returns only the content length.
			totalLen += encodeBuffer.encodeTagAndLength( Asn1Tag.SEQUENCE, totalLen );
		}

		return totalLen;
	}
}
