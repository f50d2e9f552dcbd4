/*
 * Receives a document-change notice over HTTP and relays it to client sessions over messaging. The
 * request names a section, a document configuration and the registry ids of the sessions to
 * notify. One DocumentsChangedMessage is built from these values. For each id found in
 * StimateMessagingSessionsRegistry, the message is sent as a DTO to that session's messaging id on
 * the documents-changed topic.
 */
package ru.ralvotec.abi.modules.stimate.documents;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.modules.messaging.MessagingService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging.DocumentsChangedMessageDto;
import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentChangeInfo;
import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentsChangedMessage;
import ru.ralvotec.abi.modules.stimate.integration.web.StimateRequestMapping;
import ru.ralvotec.abi.modules.stimate.messaging.StimateMessagingSessionInfo;
import ru.ralvotec.abi.modules.stimate.messaging.StimateMessagingSessionsRegistry;

@RestController
@StimateRequestMapping("/document")
class DocumentsStimateIntegrationController {
    private static final Logger log = LoggerFactory.getLogger(DocumentsStimateIntegrationController.class);

    @Autowired
    private MessagingService messaging;
    @Autowired
    private StimateMessagingSessionsRegistry sessions;

    /**
     * With no method restriction, the mapping accepts any HTTP method. A missing sectionId or
     * docCfgId is passed on as null.
     */
    @RequestMapping("/changed")
    void notifyDocumentChanged(@RequestParam(required = false) String sectionId, @RequestParam(required = false) String docCfgId,
            @RequestParam(required = false) List<String> sessionIds, @RequestBody Node node) {
        // When no session ids are given, no one is notified and nothing is sent.
        if (sessionIds == null) {
            return;
        }

        // Every recipient shares this one message instance. For example, sessionIds=[a, b] with
        // only a registered sends the message to a and logs a warning for b.
        final DocumentsChangedMessage message = new DocumentsChangedMessage(Arrays.asList(new DocumentChangeInfo(sectionId, docCfgId)));

        sessionIds.forEach(sessionId -> sendDocumentChangedMessageToSession(sessionId, message));
    }

    private void sendDocumentChangedMessageToSession(String sessionId, DocumentsChangedMessage message) {
        // Incoming ids are registry keys, not messaging ids. getMessagingSessionId gives the id
        // the messaging layer actually addresses.
        StimateMessagingSessionInfo session = sessions.get(sessionId);
        if (session == null) {
            log.warn("Попытка уведомить несуществующую сессию [{}] об изменениях в документах", sessionId);
            return;
        }

        messaging.sendToSession(session.getMessagingSessionId(), "/topic/stimate/documents/changed",
                MessageBuilder.withPayload(DocumentsChangedMessageDto.fromModel(message)).build());
    }
}
