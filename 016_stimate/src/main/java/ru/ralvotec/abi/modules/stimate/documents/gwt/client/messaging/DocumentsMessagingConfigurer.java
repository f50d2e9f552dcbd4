/*
 * Subscribes a DocumentsChangedMessageHandler to the user's documents-changed topic of the given
 * messaging service; nothing arrives until configure is called.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging;

import ru.ralvotec.abi.modules.messaging.gwt.client.MessagingClientService;

public class DocumentsMessagingConfigurer
{

  private final MessagingClientService messagingService;

  public DocumentsMessagingConfigurer(final MessagingClientService messagingService) {
    this.messagingService = messagingService;
  }

  public void configure() {
    messagingService.subscribe(
      "/user/topic/stimate/documents/changed",
      new DocumentsChangedMessageHandler());
  }

}
