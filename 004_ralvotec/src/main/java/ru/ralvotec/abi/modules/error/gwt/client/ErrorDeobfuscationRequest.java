package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.gwt.core.shared.SerializableThrowable;

import java.io.Serializable;

public class ErrorDeobfuscationRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  private SerializableThrowable throwable;
  private String codeserver;

  @SuppressWarnings("unused")
  private ErrorDeobfuscationRequest()
  {
    // need default constructor for Dto
  }

  public ErrorDeobfuscationRequest(SerializableThrowable throwable, String codeserver)
  {
    this();
    this.throwable = throwable;
    this.codeserver = codeserver;
  }

  /**
   * There are no setters, so both values stay as given to the public constructor.
   */
  public SerializableThrowable getThrowable()
  {
    return throwable;
  }

  public String getCodeserver()
  {
    return codeserver;
  }

}
