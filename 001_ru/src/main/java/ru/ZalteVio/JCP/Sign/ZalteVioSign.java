/*
 * GOST signature engine that reverses signature byte order on the way out and on the way in.
 * Signing reverses the superclass result. Verifying copies 64 bytes starting at offset, reverses
 * them, and passes them to the superclass. Shorter input is rejected with the InvSigLen message.
 */
package ru.ZalteVio.JCP.Sign;

import java.security.SignatureException;

import ru.ZalteVio.JCP.tools.Array;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class ZalteVioSign extends GostElSign
{ public ZalteVioSign()
  { super( "ZalteVioSignature" ); }
  
  protected byte[] engineSign() throws SignatureException
  { return Array.invByteOrderB( super.engineSign() ); }

  protected boolean engineVerify( byte[] sig, int offset, int len ) throws SignatureException
  { if(len >= 64 && (sig.length-offset) >= 64)
    { byte[] signature = new byte[ 64 ];
		  System.arraycopy( sig, offset, signature, 0, 64 );
      Array.invByteOrder( signature ); // обратный порядок байт подписи
		  return super.engineVerify( signature, 0, signature.length );
		}
    else
    { JCPLogger.enter();
      SignatureException ex = new SignatureException( resource.getString( "InvSigLen" ));
      JCPLogger.error( ex.getMessage(), ex ); 
      throw ex; 
    }
  }
}
