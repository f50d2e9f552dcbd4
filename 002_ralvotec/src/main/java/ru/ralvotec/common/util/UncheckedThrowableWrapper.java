/*
 * Unchecked carrier for any throwable, which Exceptions.unwrap turns back into its cause; the
 * constructor is package-private, so other packages get one from Exceptions.wrapWithUnchecked.
 */
package ru.ralvotec.common.util;

public class UncheckedThrowableWrapper extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /* Package */ UncheckedThrowableWrapper(final Throwable cause) {
    super(cause);
  }
}
