/*
 * Receives messaging-service messages whose body is JSON text, parses it in the browser, views the
 * result as a DocumentsChangedMessageDto and fires a DocumentsChangedServerEvent carrying the
 * converted model on the application bus.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging;

import elemental2.core.Global;

import jsinterop.base.Js;

import ru.ralvotec.abi.modules.messaging.gwt.client.Message;
import ru.ralvotec.abi.modules.messaging.gwt.client.MessageHandler;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DocumentsChangedServerEvent;
import ru.ralvotec.abi.workspace.gwt.client.Application;

class DocumentsChangedMessageHandler implements MessageHandler<String>
{

  @Override
  public void handle(final Message<? extends String> message) {
    final DocumentsChangedMessageDto dto = Js.cast(
      Global.JSON.parse(message.getBody()));
    Application.fire(new DocumentsChangedServerEvent(dto.asModel()));
  }

}
