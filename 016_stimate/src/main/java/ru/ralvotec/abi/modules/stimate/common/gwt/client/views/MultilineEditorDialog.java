/*
 * Dialog that edits a record value's text in a text area, translating between stored text with
 * escaped line breaks and real line breaks.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.dom.client.KeyCodes;
import com.sencha.gxt.widget.core.client.form.TextArea;

import ru.ralvotec.abi.common.gwt.client.widgets.SimpleKeyNav;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;

public class MultilineEditorDialog extends CustomStimateFieldDialog
{
  private final TextArea textArea = new TextArea();

  private RecordValue value;

  public MultilineEditorDialog()
  {
    add(textArea);
    setWidth(600);
    setHeight(400);

    setHeadingText("Ввод текста");

    new SimpleKeyNav(this).addHotKey(true, false, false, KeyCodes.KEY_ENTER, () -> forceSelection());
  }

  @Override
  public void setContexValue(Cell.Context cellContext, RecordValue cellValue)
  {
    value = cellValue;
    // Escaped breaks (backslash then n, or backslash r backslash n) become CRLF, e.g. stored a\nb
    // shows as two lines; a null value or text clears the area.
    textArea.setValue(cellValue!= null && cellValue.getText()!= null ? cellValue.getText().replaceAll("\\\\n|\\\\r\\\\n", "\r\n") : null);
  }

  @Override
  public RecordValue getSelection()
  {
    // Each real break, LF or CRLF, is stored back as backslash n, keeping the starting value's id;
    // with no starting value the id is null.
    return new RecordValue(value != null ? value.getId() : null, textArea.getText().replaceAll("\\n|\\r\\n", "\\\\n"));
  }

}
