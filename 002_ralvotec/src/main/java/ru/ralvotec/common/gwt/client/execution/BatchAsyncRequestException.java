/*
 * Runtime exception that bundles several failures. Its message is the given text followed by a
 * numbered list of the causes' class names and messages, built once and cached.
 */
package ru.ralvotec.common.gwt.client.execution;

public class BatchAsyncRequestException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private Throwable[] causes;
  private String causesMessage;
  private String message;

  public BatchAsyncRequestException(String message) {
    this(message, null);
  }

  public BatchAsyncRequestException(Throwable[] causes) {
    this(null, causes);
  }

  public BatchAsyncRequestException(String message, Throwable[] causes) {
    super(message);
    this.causes = causes;
    // Kept separately so getClientMessage returns the text without the appended list.
    this.message = message;
  }

  private String getCausesMessage() {
    if (causesMessage != null) {
      return causesMessage;
    }
    // Null or empty causes cache an empty string, so this check is not repeated on later calls.
    if (causes == null || causes.length == 0) {
      causesMessage = "";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("Throwables list:\n");

      int idx = 0;
      for (Throwable throwable : causes) {
        // Each entry goes on its own line, for example "0: a.B: x\n1: c.D: y".
        if (idx > 0) {
          sb.append('\n');
        }
        sb.append(idx++ + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
      }

      causesMessage = sb.toString();
    }
    return causesMessage;
  }

  @Override
  public String getMessage() {
    // Without causes, the message is the plain text; otherwise the list follows on a new line.
    if (causes == null || causes.length == 0)
      return super.getMessage();
    else
      return super.getMessage() + "\n" + getCausesMessage();
  }

  public Throwable[] getCauses() {
    return causes;
  }

  public String getClientMessage() {
    return message;
  }

}
