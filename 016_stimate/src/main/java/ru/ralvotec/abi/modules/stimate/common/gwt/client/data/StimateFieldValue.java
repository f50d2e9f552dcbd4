/*
 * Record value for field data; the one-argument constructor uses the same string as both id and
 * text.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class StimateFieldValue extends RecordValue {
  private static final long serialVersionUID = 1L;

  public StimateFieldValue() {
    super();
  }

  public StimateFieldValue(String id, String text) {
    super(id, text);
  }

  public StimateFieldValue(String idAndText) {
    super(idAndText, idAndText);
  }
}
