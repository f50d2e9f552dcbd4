package ru.ZalteVio.CAdES;

import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * CAdESConfig is a class for 
 * common configuration CAdES library.
 */
public final class CAdESConfig {
  
  /**
   * Property name for default internal provider.
   */
  public static final String DEFAULT_PROVIDER = "ru.ZalteVio.defaultProv";

  /** 
   * Default internal provider according to configuration.
   */
  private static final String configuredProvider = 
      GetProperty.getStringProperty(DEFAULT_PROVIDER, null);
  
  /** 
   * Default internal provider that can override 
   * configured provider.
   * 
   * @see #configuredProvider
   * 
   * @see #setDefaultDigestSignatureProvider(String)
   */
  private static String overrideProvider = null;
  
  
  /**
   * Allows you to override the provider to be used during this work session with internal hash method and signature.
   * 
   * @param provider provider name.
   * 
   * @see #getDefaultDigestSignatureProvider() 
   */
  public static void setDefaultDigestSignatureProvider(final String provider) {
    // A null name is ignored, so once an override is set it stays in effect and cannot be cleared
    // back to the configured provider.
    if (provider != null) {
      JCPLogger.subTrace("Set default digest and signature provider: " + provider);
      overrideProvider = provider;
    }
  }
  
  /**
   * Method return default digest or signature provider.
   * 
   * @return default provider name.
   * 
   * @see #setDefaultDigestSignatureProvider(String)
   */
  public static String getDefaultDigestSignatureProvider() {
    // Precedence is the setter's override, then the ru.ZalteVio.defaultProv property read once at
    // class load, then "JCP".
    if (overrideProvider != null) {
      return overrideProvider;
    } else if (configuredProvider != null) {
      return configuredProvider;
    } else {
      return "JCP";
    }
  }

}
