/*
 * Raw NONEwithGOST3410 signature engine that refuses to sign. engineInitSign and engineSign both
 * log and throw an error built from the DegreeNotSupport message. checkKey accepts only keys whose
 * keyParams implement DegreeParamsInterface. Verification comes from RawGostElSign.
 */
package ru.ZalteVio.JCP.Sign;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

import ru.ZalteVio.JCP.params.DegreeParamsInterface;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class RawGostSign extends RawGostElSign
{ public static final String DEGREE_NOT_SUPPORT = "DegreeNotSupport";
  private static final String NEED_DEGREE_KEY   = "NeedDegreeKey";
  
  public RawGostSign(){ this( "NONEwithGOST3410" ); }

  /**
   * Lets subclasses keep this refusal under a different algorithm name.
   */
  protected RawGostSign( String algorithm ){ super( algorithm ); }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  { JCPLogger.enter();
    // The same exception object is logged and then thrown, so the log entry matches what the
    // caller sees.
    InvalidKeyException ex = new InvalidKeyException
                                          ( resource.getString( DEGREE_NOT_SUPPORT ));
    JCPLogger.error( ex.getMessage(), ex );
    throw ex; 
  }

  protected byte[] engineSign() throws SignatureException
  { JCPLogger.enter();
    SignatureException ex = new SignatureException( resource.getString( DEGREE_NOT_SUPPORT ));
    JCPLogger.error( ex.getMessage(), ex );
    throw ex; 
  }

  @Override
  protected void checkKey() throws InvalidKeyException
  { if( !(keyParams instanceof DegreeParamsInterface) )
    throw new InvalidKeyException( resource.getString( NEED_DEGREE_KEY ));
  }
}
