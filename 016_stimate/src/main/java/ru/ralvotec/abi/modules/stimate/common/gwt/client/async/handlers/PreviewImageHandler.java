/*
 * Displays a deferred image file from the server request ("Client", "ShellDocPreview") in a modal
 * StimateDialog titled with fileName. The RCDATA value is turned into a URL by DeferredFilesUtils;
 * without RCDATA no dialog is created. When the image loads, the handler measures it, shrinks the
 * dialog to the viewport if the image is too large and centres the dialog. When the dialog is
 * hidden, the id of the pressed button goes back through the callback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;

class PreviewImageHandler extends AbstractStimateIntermediateResponseHandler {
    /**
     * When the dialog is clamped, this many pixels are subtracted from the window's width and
     * height.
     */
    private static final int DIALOG_MARGIN = 50;
    /**
     * The slack the image needs around it before clamping starts: in a 1900 px wide window, an
     * image 1850 px wide gives 1950 > 1900, so the dialog is clamped.
     */
    private static final int IMAGE_SIZE_DELTA = 100;

    PreviewImageHandler() {
        super("Client", "ShellDocPreview");
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse,
            final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
        if (params.containsKey("RCDATA")) {
            String url = DeferredFilesUtils.getUrl(params.get("RCDATA").asString());
            StimateDialog dialog = new StimateDialog();
            Image image = new Image(url);
            image.setWidth("auto");
            image.setHeight("");

            // Runs once the browser knows the image's natural size. It first resets the image and
            // dialog sizes to auto, so the measured client size reflects the image and not an
            // earlier layout.
            image.addLoadHandler(e -> {
                image.setWidth("auto");
                image.setHeight("");
                dialog.setWidth(null);
                dialog.setHeight("");
                dialog.getHeader().setWidth(null);
                int imgClientWidth = image.getElement().getClientWidth();
                int imgClientHeight = image.getElement().getClientHeight();

                // Clamping starts when either dimension plus the delta exceeds the window. In a
                // 1280x800 window, the dialog is then fixed at 1230x750 px.
                if ((imgClientWidth + IMAGE_SIZE_DELTA) > Window.getClientWidth() ||
                        (imgClientHeight + IMAGE_SIZE_DELTA) > Window.getClientHeight()) {
                    dialog.setWidth(Window.getClientWidth() - DIALOG_MARGIN + "px");
                    dialog.setHeight(Window.getClientHeight() - DIALOG_MARGIN + "px");
                    // Deferred so that it runs after the browser has laid out the new dialog size;
                    // overflow auto lets the full-size image scroll inside the body.
                    Scheduler.get().scheduleDeferred(() -> {
                        image.setWidth("auto");
                        image.setHeight("auto");
                        dialog.getBody().getStyle().setProperty("overflow", "auto");
                    });
                }

                // Centres the dialog by subtracting half its size from half the window's size;
                // with a 1280 px window and a 600 px dialog, the left edge is at 340.
                dialog.setPagePosition(Window.getClientWidth() / 2 - dialog.getElement().getClientWidth() / 2,
                        Window.getClientHeight() / 2 - dialog.getElement().getClientHeight() / 2);
            });
            dialog.add(image);
            dialog.setModal(true);
            // If no fileName is given, a fixed default heading is used.
            dialog.setHeadingText(params.containsKey("fileName") ? params.get("fileName").asString()
                            : "Изображение");
            dialog.show();
            dialog.addStimateDialogHideHandler(new StimateDialogHideEvent.StimateDialogHideHandler() {
                @Override
                public void onStimateDialogHide(StimateDialogHideEvent event) {
                    // Same mapping as the message box: a hide with no button sends a null result.
                    StimateDialogButtons.StimatePredefinedButton button = event.getHideButton();
                    String buttonId = null;
                    if (button != null)
                        buttonId = StimateDialogButtons.getId(button);
                    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
                    resumeParams.put("result", new StimateIntermediateResponseParameter(buttonId));
                    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
                }
            });
        }
    }
}
