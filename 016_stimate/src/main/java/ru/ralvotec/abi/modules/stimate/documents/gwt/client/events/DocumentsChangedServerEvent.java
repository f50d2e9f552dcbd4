/*
 * Wraps a DocumentsChangedMessage in a GWT event so it can be fired on the application bus and
 * delivered to DocumentsChangedServerEventHandler implementations. The static TYPE is the key
 * under which handlers register; getAssociatedType returns it, and dispatch calls
 * onDocumentsChangedServerEvent with this event.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;

import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentsChangedMessage;

public class DocumentsChangedServerEvent
    extends GwtEvent<DocumentsChangedServerEvent.DocumentsChangedServerEventHandler>
{

  /**
   * Handler type.
   */
  public static final GwtEvent.Type<DocumentsChangedServerEventHandler> TYPE =
    new GwtEvent.Type<DocumentsChangedServerEventHandler>();

  /**
   * Implemented by sources that accept these handlers; the returned registration removes the
   * handler again.
   */
  public interface HasDocumentsChangedServerEventHandlers
  {

    public abstract HandlerRegistration addDocumentsChangedServerEventHandler(
      DocumentsChangedServerEventHandler handler);

  }

  public DocumentsChangedServerEvent(final DocumentsChangedMessage message) {
    this.message = message;
  }

  /**
   * Set once in the constructor and read by handlers through getMessage.
   */
  private final DocumentsChangedMessage message;

  public DocumentsChangedMessage getMessage() {
    return message;
  }

  public interface DocumentsChangedServerEventHandler extends EventHandler
  {

    public abstract void onDocumentsChangedServerEvent(
      DocumentsChangedServerEvent event);
  }

  @Override
  public GwtEvent.Type<DocumentsChangedServerEventHandler> getAssociatedType()
  {
    return TYPE;
  }

  @Override
  protected void dispatch(DocumentsChangedServerEventHandler handler)
  {
    handler.onDocumentsChangedServerEvent(this);
  }

}
