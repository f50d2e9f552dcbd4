/*
 * Maps a DocumentChangeInfo to and from a plain JavaScript object with sectionId and docCfgId
 * fields, so JSON parsed in the browser can be viewed through this type and turned into the model.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.messaging;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

import ru.ralvotec.abi.modules.stimate.documents.messages.DocumentChangeInfo;

@JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
public class DocumentChangeInfoDto
{

  public String sectionId;

  public String docCfgId;

  @JsOverlay
  public static DocumentChangeInfoDto fromModel(final DocumentChangeInfo model) {
    final DocumentChangeInfoDto dto = new DocumentChangeInfoDto();
    dto.sectionId = model.getSectionId();
    dto.docCfgId = model.getDocCfgId();
    return dto;
  }

  @JsOverlay
  public final DocumentChangeInfo asModel() {
    return new DocumentChangeInfo(sectionId, docCfgId);
  }

}
