/*
 * Holds a GWT-generated PropertyAccess for RecordValue, for use with GXT stores and widgets. The
 * key comes from the id property, and both the label and the value come from text, so a shown
 * label and its value are always the same string.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class RecordValueProperties {

  public interface RecordValuePropertiesAccess extends PropertyAccess<RecordValue> {

    @Editor.Path("id")
    ModelKeyProvider<RecordValue> key();

    @Editor.Path("text")
    LabelProvider<RecordValue> text();
    
    @Editor.Path("text")
    ValueProvider<RecordValue,String> value();
  }

  public static final RecordValuePropertiesAccess INSTANCE = GWT.create(RecordValuePropertiesAccess.class);

}
