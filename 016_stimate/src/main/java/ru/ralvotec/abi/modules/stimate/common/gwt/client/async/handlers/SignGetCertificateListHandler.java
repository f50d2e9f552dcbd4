/*
 * Answers a ("sign", "GetCertificateList") intermediate response with the certificate list
 * obtained through the browser extension. If the extension is not installed, a modal dialog
 * explains why and the handler resumes with an empty string once the dialog is hidden. Otherwise
 * the extension request's result is returned. A failed request also returns an empty string. Every
 * path ends in complete, which wraps the message under the "res" key.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.HideEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.CryptoUtils;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.CertificateRequestParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public class SignGetCertificateListHandler implements StimateIntermadiateResponseHandler {
  private static final String CRYPTO_PLUGINS_PAGE_LINK = "http://crypto-setup.example/";

  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("sign", "GetCertificateList");

  /**
   * Obtained once per handler instance and reused for both the installation check and the request.
   */
  private final BrowserExtension browserExtension = BrowserExtension.get();

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    // When this check fails, no request is sent to the extension at all.
    if (!browserExtension.checkInstalled()) {
      Dialog dialog = new Dialog();
      dialog.add(this::getDialogText);
      dialog.setPredefinedButtons(Dialog.PredefinedButton.OK);
      dialog.setHideOnButtonClick(true);
      dialog.setModal(true);
      // Completing on hide rather than on the OK button also covers any other way the dialog gets
      // closed.
      dialog.addHideHandler(new HideEvent.HideHandler() {
        @Override
        public void onHide(HideEvent event) {
          complete(callback, "");
        }
      });

      dialog.show();
    } else {
      browserExtension.sendRequest(CertificateRequestParams.create())
              .then((Result response) -> {
                complete(callback, response.result);

                return null;
              })
              .catch_((Object error) -> {
                // An error is not reported separately; the caller receives the same empty string
                // as when the extension is missing.
                complete(callback, "");

                return null;
              });
    }
  }

  /**
   * The reply shape is {"res": message} for success, failure and the missing-extension case alike.
   */
  private void complete(StimateIntermediateResponseHandlerCallback callback, String message) {
    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();

    resumeParams.put("res", new StimateIntermediateResponseParameter(message));

    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
  }

  private HTML getDialogText() {
    // Two different texts are shown: one when the browser cannot use the signing extension at all,
    // and one asking the user to set up the signing environment and then reload the page.
    if (!CryptoUtils.isBrowserAllowCryptoPlugins())
      return new HTML("Данный браузер не поддерживает расширение для выполнения цифровой подписи документов!");
    return new HTML("&#160На вашем компьютере не настроено окружение для работы ЭП. Проверьте корректность настроек <a href='" + CRYPTO_PLUGINS_PAGE_LINK + "' target='_blank'>здесь</a>.<br><br>" + "<span style=\"color:red\">Важно!!!</span> После настройки окружения необходимо " + "<a href=\"#\" onClick=\"window.location.reload(true);\">обновить страницу</a>.");
  }
}
