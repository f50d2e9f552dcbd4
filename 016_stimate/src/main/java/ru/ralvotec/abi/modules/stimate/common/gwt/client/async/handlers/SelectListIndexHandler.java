/*
 * Shows a single-select list for a "SelectListIndex" request from the programs group, titled with
 * Caption and filled with the items parsed from Items. Each item's id is its zero-based position.
 * When the dialog hides, the dispatch resumes with result "0", or with result "1" and Index set to
 * that position when OK was pressed with an item selected.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.sencha.gxt.widget.core.client.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbstractSelectDialog;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Диалог выбора одного значения из списка.
 * 
 * CAPTION - заголовок диалога.
 * 
 * ITEMS - список значений в кавычках через запятую. Пример: "Filestores","Menu","SchedulePlus2".
 * В ответ возвращается номер выбранного элемента (Index), начиная с 0.
 */
public class SelectListIndexHandler extends AbstractStimateIntermediateResponseHandler {

  public SelectListIndexHandler() {
    // The group and action are passed to the base class, which supplies the key.
    super("programs", "SelectListIndex");
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse,
      final StimateIntermediateResponseHandlerCallback callback) {
    String title = intermediateResponse.getParamAsString("Caption");
    List<RecordValue> items = parceItems(intermediateResponse.getParamAsString("Items"));
    
    final AbstractSelectDialog<RecordValue> dialog = UI.dialogs().<RecordValue>select();
    dialog
        .title(title)
        .key(RecordValue::getId)
        .label(RecordValue::getText)
        .values(items)
        .singleSelect()
        .onHide(e -> {
          final List<RecordValue> selectedItems= dialog.getSelected();
          final Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
          // Closing other than with OK, or with OK but nothing selected, gives "0".
          if ((e.getHideButton() != Dialog.PredefinedButton.OK) || Lists.isNullOrEmpty(selectedItems)) {
            resumeParams.put("result", new StimateIntermediateResponseParameter("0"));
          } else {
            resumeParams.put("result", new StimateIntermediateResponseParameter("1"));
            // Only the first selected item is used; its id is its list position as a string.
            resumeParams.put("Index", new StimateIntermediateResponseParameter(selectedItems.get(0).getId()));
          }
          callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
        })
        .show();
  }

  // "Элемент1","Элемент2",..,"ЭлементN"
  // Первую и последнюю кавычки нужно удалить
  private static List<RecordValue> parceItems(String itemsAsString) {
    // A string shorter than two characters, including an empty one, gives an empty list.
    if (itemsAsString.length() >= 2) {
      // Drops the first and last characters, which are expected to be the outer quotes.
      itemsAsString = itemsAsString.substring(1, itemsAsString.length() - 1);
      // Example: the text "A","B" is trimmed to A","B, split at each quote-comma-quote into A and
      // B, and given ids 0 and 1.
      final String[] items = itemsAsString.split("\",\"");
      List<RecordValue> result = new ArrayList<>(items.length);
      for (int i = 0; i < items.length; i++) {
        result.add(new RecordValue(String.valueOf(i), items[i]));
      }
      return result;
    }
    return Collections.emptyList();
  }
}
