package ru.ralvotec.mail;

/**
 * Thrown if any error occures while converting between MIME message and HTML.
 */
public class MimeConvertException extends RuntimeException {

  /**
   * Fixed serial version so serialized instances stay compatible while the class shape is
   * unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Wraps an underlying mail or IO failure with a description of the conversion step.
   */
  public MimeConvertException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public MimeConvertException(final String message) {
    super(message);
  }

  public MimeConvertException(final Throwable cause) {
    super(cause);
  }
}
