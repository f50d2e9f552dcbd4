/*
 * Answers the "address"/"AddressEditKladrObj" intermediate response by opening a KladrViewDialog
 * built from the Level, Code, Title and RecordIndex parameters. handle returns as soon as the
 * dialog is shown, and the callback is completed later in onDialogHidden on each hide. On OK with
 * a selected record, the reply map holds Result "1", Code, optional nested Classificator,
 * PostIndex and CodeNo maps, and a nested element for the dialog's level. Otherwise the map is
 * sent empty.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.KladrViewDialog;

/**
 * Класс для редактирования адресов.
 */
class AddressEditKladrObjHandler implements StimateIntermadiateResponseHandler {

    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("address", "AddressEditKladrObj");

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse, StimateIntermediateResponseHandlerCallback callback) {
        // Level falls back to 0 when the parameter is absent.
        int level = intermediateResponse.getParamAsInt("Level", 0);
        String code = intermediateResponse.getParamAsString("Code");
        String title = intermediateResponse.getParamAsString("Title");
        // A missing title becomes an empty string before it reaches the dialog.
        if (title == null) {
            title = "";
        }
        // RecordIndex falls back to -1 when the parameter is absent.
        int recordIndex = intermediateResponse.getParamAsInt("RecordIndex", -1);

        KladrViewDialog view = new KladrViewDialog(title, level, code, recordIndex);
        // The callback is captured here, so the server is answered only when the dialog hides.
        view.addDialogHideHandler(e -> onDialogHidden(e, callback));
        view.show();
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    private void onDialogHidden(DialogHideEvent event, StimateIntermediateResponseHandlerCallback callback) {
        KladrViewDialog view = (KladrViewDialog) event.getSource();
        Map<String, StimateIntermediateResponseParameter> result = new HashMap<>();
        // Both the OK button and a selected record are required. Any other close still reaches the
        // onComplete call below with an empty map.
        if (event.getHideButton() == Dialog.PredefinedButton.OK && view.getSelectedRecord() != null) {
            Record record = view.getSelectedRecord();
            result.put("Result", new StimateIntermediateResponseParameter("1"));
            String selectedCode = record.getText("Code");
            // Code is stored even when null, whereas addComplexParam below skips null or empty
            // values.
            result.put("Code", new StimateIntermediateResponseParameter(selectedCode));
            addComplexParam(result, selectedCode, "Classificator", "Классификатор");
            addComplexParam(result, record.getText("POSTINDEX"), "PostIndex", "Почтовый индекс");
            addComplexParam(result, record.getText("GNINMB"), "CodeNo", "Код НО");
            String kladrElementTagName = null;
            String kladrElementAttrName = null;
            // KLADR level codes of the selected object
            switch (view.getLevel()) {
                case 5006:
                    kladrElementTagName = "Region";
                    kladrElementAttrName = "Регион";
                    break;
                case 5007:
                    kladrElementTagName = "District";
                    kladrElementAttrName = "Район";
                    break;
                case 5001:
                    kladrElementTagName = "City";
                    kladrElementAttrName = "Город";
                    break;
                case 5010:
                    kladrElementTagName = "Community";
                    kladrElementAttrName = "Населенный пункт";
                    break;
                case 5000:
                    kladrElementTagName = "Street";
                    kladrElementAttrName = "Улица";
                    break;
            }
            // A level outside the five cases leaves both names null, so no level element is added.
            if (kladrElementTagName != null && kladrElementAttrName != null) {
                Map<String, StimateIntermediateResponseParameter> kladrElement = new HashMap<>();
                kladrElement.put(kladrElementAttrName, new StimateIntermediateResponseParameter(record.getText("NAME")));
                if (record.getText("SOCR") != null) {
                    kladrElement.put("Сокращение", new StimateIntermediateResponseParameter(record.getText("SOCR")));
                }
                // The code must have at least two characters, and its first two are sent. For
                // example, code "7700000000000" gives "77".
                if (selectedCode != null && selectedCode.length() > 1) {
                    kladrElement.put("Код", new StimateIntermediateResponseParameter(selectedCode.substring(0, 2)));
                }
                result.put(kladrElementTagName, new StimateIntermediateResponseParameter(kladrElement));
            }
        }
        callback.onComplete(new StimateIntermediateResponseParameter(result));
    }

    /**
     * Wraps a non-empty value one level deep: value "101000" with tagName "PostIndex" puts
     * PostIndex → {"Почтовый индекс": "101000"} into the container. A null or empty value adds
     * nothing.
     */
    private void addComplexParam(Map<String, StimateIntermediateResponseParameter> container, String value, String tagName, String attrName) {
        if (!Strings.isNullOrEmpty(value)) {
            Map<String, StimateIntermediateResponseParameter> param = new HashMap<>();
            param.put(attrName, new StimateIntermediateResponseParameter(value));
            container.put(tagName, new StimateIntermediateResponseParameter(param));
        }
    }
}
