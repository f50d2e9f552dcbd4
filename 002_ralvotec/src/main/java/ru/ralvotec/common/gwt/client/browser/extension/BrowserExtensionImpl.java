/*
 * Singleton that exchanges request and response messages with an extension over
 * window.postMessage. Its constructor registers one "message" listener. sendRequest gives each
 * call a new numeric id and stores a resolve/reject callback under that id in callbackMap. It then
 * posts a "workspace-request" object to this same window. When a "workspace-response" carrying
 * that id arrives, the listener removes the callback and runs it, which settles the promise.
 */
package ru.ralvotec.common.gwt.client.browser.extension;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.core.client.GXT;

import elemental2.dom.DomGlobal;
import elemental2.dom.Element;
import elemental2.dom.MessageEvent;
import elemental2.promise.Promise;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsType;

import ru.ralvotec.common.gwt.client.browser.extension.params.Params;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

class BrowserExtensionImpl implements BrowserExtension {
    /**
     * Native Object mapping, so each request is posted as a plain JS object with exactly these
     * fields.
     */
    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    private static class BrowserExtensionRequest {
        public String type;
        public String requestId;
        public Params params;
    }

    /**
     * Response shape: the successful and result fields of Result, plus the type tag and the id
     * echoed back.
     */
    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    private static class BrowserExtensionResult extends Result {
        public String type;
        public String requestId;
    }

    @JsType(isNative = true, name = "Object", namespace = JsPackage.GLOBAL)
    private static class EventData {
        public String data;
        public String serial;
        public String xPath;
        public String fssCert;
    }

    /**
     * Created at class load, so the message listener is registered once for the whole page.
     */
    private static BrowserExtension instance = new BrowserExtensionImpl();

    /**
     * Pending requests keyed by request id; an entry stays here until a response with its id
     * arrives.
     */
    private final Map<String, Consumer<Result>> callbackMap = new HashMap<>();

    /**
     * Last id handed out; the first request gets "1".
     */
    private int requestId = 0;

    private BrowserExtensionImpl() {
        initEventHandler();
    }

    public static BrowserExtension get() {
        return instance;
    }

    @Override
    public boolean checkInstalled() {
        // Returns false when the element exists without the attribute, but throws when the element
        // itself is missing.
        Element workspaceExtensionElement = DomGlobal.document.getElementById(WORKSPACE_EXTENSION_ELEMENT_ID);
        if (workspaceExtensionElement != null) {
            return workspaceExtensionElement.hasAttribute(IS_INSTALLED_ATTR_NAME);
        } else {
            throw new RuntimeException("Can't check WorkspaceEx browser extension is installed. DOM element with " +
                    "id=\"" + WORKSPACE_EXTENSION_ELEMENT_ID + "\" not found");
        }
    }

    @Override
    public HTML getInstallationInfo() {
        // Chrome-like, Opera and Gecko browsers get the setup hint with a test-page link and a
        // reload link; any other browser gets a plain "not supported" message.
        if (isWebKitOpera() || isChrome() || GXT.isGecko()) {
            return new HTML("&#160На вашем компьютере не настроено окружение для работы ЭП. Проверьте корректность настроек <a href='" + WORKSPACE_EX_TEST_PAGE_LINK + "' target='_blank'>здесь</a>.<br><br>" +
                    "<span style=\"color:red\">Важно!!!</span>" +
                    " После настройки окружения необходимо <a href=\"#\" onClick=\"window.location.reload(true);\">обновить страницу</a>."
            );
        }
        return new HTML("Данный браузер не поддерживает расширение для выполнения цифровой подписи документов!");
    }

    @Override
    public Promise<Result> sendRequest(Params params) {
        BrowserExtensionRequest request = new BrowserExtensionRequest();
        request.params = params;
        // The id is captured before the executor runs, so the callback and the posted request
        // carry the same id.
        final String requestId = generateNextRequestId();
        request.requestId = requestId;
        Promise.PromiseExecutorCallbackFn<Result> fn = new Promise.PromiseExecutorCallbackFn<Result>() {
            @Override
            public void onInvoke(ResolveCallbackFn<Result> resolve, RejectCallbackFn reject) {
                // The Promise constructor runs this executor synchronously, so the callback is in
                // the map before the message is posted, and a fast reply still finds it.
                callbackMap.put(requestId, response -> {
                    if (response.successful) {
                        resolve.onInvoke(response);
                    } else {
                        // The rejection reason is the response's result string, not the whole
                        // Result.
                        reject.onInvoke(response.result);
                    }
                });
            }
        };
        final Promise promise = new Promise(fn);
        sendRequest(request);
        return promise;
    }

    private void sendRequest(BrowserExtensionRequest request) {
        // The page hears its own posted requests too; this tag lets the listener ignore them,
        // since it only handles "workspace-response".
        request.type = "workspace-request";
        // The target origin is the page's own URL, and the target is this same window.
        DomGlobal.window.postMessage(request, Window.Location.getHref());
    }

    private String generateNextRequestId() {
        return String.valueOf(++requestId);
    }

    private void initEventHandler() {
        DomGlobal.window.addEventListener("message", (evt) -> {
            MessageEvent<BrowserExtensionResult> messageEvent;
            try {
                messageEvent = (MessageEvent<BrowserExtensionResult>) evt;
            } catch (Exception e) {
                return;
            }

            // Drops messages sent from other windows and messages without data.
            if ((Object) messageEvent.source != DomGlobal.window || messageEvent.data == null) {
                return;
            }

            if ("workspace-response".equals(messageEvent.data.type)) {
                onResult(messageEvent.data);
            }
        }, false);
    }

    private void onResult(BrowserExtensionResult result) {
        // A response whose id is unknown, or was already handled, throws.
        Consumer<Result> callback = callbackMap.get(result.requestId);
        if (callback == null) {
            throw new IllegalStateException("\u0421allback для запроса requestId = " + result.requestId + " не найден");
        }
        // The entry is removed before the callback runs, so a duplicate response for the same id
        // hits the throw above.
        callbackMap.remove(result.requestId);
        callback.accept(result);
    }

    private static boolean isChrome() {
        // A user agent containing "OPR" is handled as Opera, not as Chrome.
        return GXT.isChrome() && !isWebKitOpera();
    }

    private static boolean isWebKitOpera() {
        return Window.Navigator.getUserAgent().contains("OPR");
    }
}
