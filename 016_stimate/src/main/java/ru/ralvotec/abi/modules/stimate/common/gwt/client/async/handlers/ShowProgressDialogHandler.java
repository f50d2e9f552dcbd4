/*
 * Configures and shows the shared StimateProgressBar for a ("programs", "ShowProgressDialog")
 * intermediate response, then resumes at once. The path, title, sections and ButtonCaption
 * parameters are each optional and are read into local values before the dialog is touched. The
 * button setup depends on whether a caption was sent. The sections string is split into quoted
 * entries. The callback is completed with an empty parameter map right after show(), so the server
 * side continues without waiting for the user to act on the dialog.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public class ShowProgressDialogHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "ShowProgressDialog");

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

    // A missing key yields null, and that null is passed straight to the dialog setters below.
    String path = params.containsKey("path") ? params.get("path").asString() : null;
    String title = params.containsKey("title") ? params.get("title").asString() : null;
    String sections = params.containsKey("sections") ? params.get("sections").asString() : null;
    String buttonText = params.containsKey("ButtonCaption") ? params.get("ButtonCaption").asString() : null;

    // The same singleton is later driven by StepProgressHandler, so its count and progress come
    // from later step responses.
    final StimateProgressBar dialog = StimateProgressBar.getInstance();
    dialog.setPath(path);
    dialog.setHeadingHtml(title);
    // The label is cleared on every call so that no text remains from an earlier run of the shared
    // dialog.
    dialog.setLabel("");

    // With no caption the dialog offers only the standard Cancel button; otherwise the predefined
    // buttons are cleared and replaced by one custom button carrying the caption.
    if (buttonText == null) {
      dialog.setPredefinedButtons(Dialog.PredefinedButton.CANCEL);
    } else {
      dialog.setPredefinedButtons();

      TextButton button = new TextButton(buttonText);
      button.addSelectHandler((SelectEvent event) -> {
        // The pressed button is taken from the event source and handed to the dialog, which
        // decides what a press means.
        final TextButton b = (TextButton) event.getSource();
        dialog.onButtonPressed(b);
      });

      dialog.addButton(button);
    }

    if (sections != null) {
      // every double-quoted entry in the sections string becomes a section
      List<String> list = new ArrayList<>();
      // The pattern needs at least one character after the opening quote, so an empty "" pair is
      // not a section. Group 1 is the text between the quotes, so "a" "b" gives the list
      // ["a", "b"].
      RegExp regExp = RegExp.compile("[\"]([^\"].*?)[\"]", "gm");
      // Because the pattern is global, each exec call resumes after the previous match, and the
      // loop ends when exec returns null; "a" "b" takes three calls: two matches and a final null.
      MatchResult matcher = regExp.exec(sections);
      for (; matcher != null; matcher = regExp.exec(sections)) {
        list.add(matcher.getGroup(1));
      }
      dialog.addSections(list);
    } else
      dialog.addSections(new ArrayList<>());

    dialog.show();

    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
    // The resume map is empty; nothing from the dialog is reported back.
    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));

  }

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

}
