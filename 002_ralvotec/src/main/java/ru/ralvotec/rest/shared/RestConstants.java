package ru.ralvotec.rest.shared;

/**
 * Auxiliary constants for REST-services support 
 */
final public class RestConstants {
  /**
   * HTTP header to set {@link ru.ralvotec.rest.RestException} inheritor class name
   */
  public static final String HEADER_EXCEPTION_CLASS = "X-SSK-Exception-Class"; //$NON-NLS-1$

  
  // no instances
  private RestConstants() {}
}
