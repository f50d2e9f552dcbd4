/*
 * Converts a DocumentsChangedMessage to and from a plain JavaScript object whose changes array
 * holds DocumentChangeInfoDto entries, each converted through that class's own methods in list
 * order.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentChangeInfo;
import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentsChangedMessage;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class DocumentsChangedMessageDto
{

  public DocumentChangeInfoDto[] changes;

  @JsOverlay
  public static DocumentsChangedMessageDto fromModel(final DocumentsChangedMessage model) {
    final DocumentsChangedMessageDto dto = new DocumentsChangedMessageDto();
    // A null change list leaves changes unset instead of becoming an empty array.
    if (model.getChanges() != null) {
      dto.changes = model.getChanges()
        .stream()
        .map(DocumentChangeInfoDto::fromModel)
        .collect(Collectors.toList())
        .toArray(new DocumentChangeInfoDto[0]);
    }
    return dto;
  }

  @JsOverlay
  public final DocumentsChangedMessage asModel() {
    // A missing changes array yields an empty list, so the model built here never receives null;
    // for example, two JS entries become a two-element list.
    List<DocumentChangeInfo> changesList = Collections.emptyList();
    if (changes != null) {
      changesList = Stream.of(changes)
        .map(DocumentChangeInfoDto::asModel)
        .collect(Collectors.toList());
    }
    return new DocumentsChangedMessage(changesList);
  }

}
