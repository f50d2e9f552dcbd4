/*
 * Shared singleton that gives extension boxes their color and state for a field property. The
 * color is the id of the record value passed in, and the state is the ordinal of the property's
 * current state value.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.data;

import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class StimateFieldPropertyExtensionProvider
    implements ExtensionBoxesProvider<StimateFieldProperty, StimateFieldMetadata> {

  private static final StimateFieldPropertyExtensionProvider INSTANCE = new StimateFieldPropertyExtensionProvider();

  @Override
  public String getColor(StimateFieldProperty model, RecordValue value, StimateFieldMetadata metadata) {
    // A missing value gives no color.
    if (value == null) {
      return null;
    }
    return value.getId();
  }

  @Override
  public Integer getState(StimateFieldProperty model, StimateFieldMetadata metadata) {
    // Needs a non-null state value, which resetValue assigns only to properties whose edit style
    // has the state-box bit.
    return model.getStateValue().ordinal();
  }

  public static StimateFieldPropertyExtensionProvider getInstance() {
    return INSTANCE;
  }
}
