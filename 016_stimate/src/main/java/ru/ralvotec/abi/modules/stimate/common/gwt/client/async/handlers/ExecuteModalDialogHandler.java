/*
 * Shows a server-requested modal dialog whose body comes from the ExecuteModalDialogView
 * registered under the "clsid" parameter, and resumes the server once the dialog hides. handle
 * sets up the StimateDialog as modal, closing on any button click, with optional predefined
 * buttons. It then registers the hide handler, sets the caption and view content, attaches stored
 * size preferences, and shows the dialog. On hide, the resume map carries the pressed button id
 * under "result", merged with any map the view extracts from its widget. The section id taken from
 * RefBookSelectDialog when the view data was built is released just before resuming.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.ExecuteModalDialogView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.ExecuteModalDialogViews;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferences;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesManager;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class ExecuteModalDialogHandler implements StimateIntermadiateResponseHandler {

    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "ExecuteModalDialog");

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        final Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        final StimateDialog dialog = new StimateDialog();
        dialog.setModal(true);
        // Any button click closes the dialog, so every button leads to the hide handler and a
        // single resume.
        dialog.setHideOnButtonClick(true);
        final StimateIntermediateResponseParameter btns = params.get("buttons");
        if(btns != null) {
            // The integer "buttons" value selects a predefined set through StimateDialogButtons;
            // without it, the dialog keeps its default buttons.
            dialog.setPredefinedButtons((StimateDialogButtons.getPredefinedButtons(btns.asInt())));
        }
        dialog.addStimateDialogHideHandler(new StimateDialogHideEvent.StimateDialogHideHandler() {
            @Override
            public void onStimateDialogHide(final StimateDialogHideEvent event) {
                final Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
                resumeParams.put("result", new StimateIntermediateResponseParameter(event.getHideButtonId()));
                // The view is looked up again by clsid when the dialog hides, and it reads its
                // results from the dialog's current widget.
                StimateIntermediateResponseParameter widgetResult = ExecuteModalDialogViews.get(params.get("clsid").asString()).getResult(dialog.getWidget());
                // Only a map result is merged. putAll runs after "result" is set, so a view entry
                // named "result" would replace the button id.
                if(widgetResult.isMap()) {
                    resumeParams.putAll(widgetResult.asMap());
                }
                // Releases the section id before completing; it pairs with the getSectionId call
                // made when the view data was built.
                RefBookSelectDialog.releaseSectionId();
                callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
            }
        });
        // Used when no "caption" parameter arrives; whichever caption is chosen also feeds the
        // preferences key.
        String caption = "Не указан заголовок диалога";
        if (params.containsKey("caption")) {
            caption = params.get("caption").asString();
        }
        dialog.setHeadingText(caption);
        ExecuteModalDialogView view = ExecuteModalDialogViews.get(params.get("clsid").asString());
        Map<String, StimateIntermediateResponseParameter> data = intermediateResponse.getData();
        // The current section id is added as a string under "SectionID" directly into the map
        // returned by getData, before the view builds its widget from that map.
        data.put("SectionID", new StimateIntermediateResponseParameter(String.valueOf(RefBookSelectDialog.getSectionId())));
        dialog.setWidget(view.getView(data));
        String preferencesKey = createPreferencesKey(caption, params.get("clsid").asString());
        // Width and height fall back to 500 when the view reports zero or less. For example, a
        // view width of 0 and height of 300 gives defaults of 500 by 300. These are stored under
        // "serverModalDlg." followed by the derived key.
        StimateDialogsPreferencesManager.get().setupPreferencesSupport(dialog, "serverModalDlg." + preferencesKey, ImmutableMap.of(StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Width, view.getWidth() > 0 ? view.getWidth() : 500, StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Height, view.getHeight() > 0 ? view.getHeight() : 500));
        dialog.show();

    }

    /**
     * Joins clsid and caption with a dot, turning any dots in the caption into underscores. For
     * example, clsid "X" with caption "a.b" gives "X.a_b".
     */
    private String createPreferencesKey(String caption, String clsid) {
        return clsid + "." + caption.replace('.', '_');
    }

}
