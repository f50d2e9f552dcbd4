/*
 * Shows a section's personal-account content in an embedded frame and turns interactions inside
 * that frame into server commands. Each time the view is attached, the content is fetched by
 * section id. It is then loaded either as a URL or as markup written into the frame. Click,
 * double-click and change events inside the frame are checked for an "action" attribute, and
 * anchor hrefs are passed along the same path. Both reach doAction, which acts only on Stimate
 * JSON whose command is "request". That request is sent asynchronously, and a non-empty string
 * reply replaces the frame's document.
 */
package ru.ralvotec.abi.modules.stimate.personalaccount.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

import java.util.Map;
import java.util.function.Function;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.config.model.PersonalAccount;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateConfigRpc;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateJsonUtils;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;
import ru.ralvotec.common.shared.util.Lists;

public class PersonalAccountView extends CompositeLayout {
    /**
     * Name of the DOM attribute, on elements inside the frame, whose value carries a Stimate JSON
     * action.
     */
    private static final String ACTION_ATTRIBUTE_NAME = "action";

    /**
     * Section whose content is fetched on every attach; it stays fixed for the life of the view.
     */
    private final String sectionId;

    private final SimpleContainer wrapContainer = new SimpleContainer();

    private final FrameExt frame;

    public PersonalAccountView(String sectionId) {
        this.sectionId = sectionId;

        // The frame must exist before addHandlers runs, because that method registers its
        // listeners on this frame; anchor clicks are routed to createAnchorClickHandler through
        // FrameExt's adapter.
        frame = new FrameExt(FrameExt.adaptSimpleHandler(createAnchorClickHandler()));
        addHandlers();

        wrapContainer.add(frame);

        initWidget(wrapContainer);
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        // In GWT onLoad runs on every attach, so detaching and re-attaching the view fetches and
        // rewrites the content again; the callback is given this view as its owner.
        Mask.mask(this, "Загрузка данных...");
        StimateConfigRpc.Async.getPersonalAccountContent(sectionId, new BaseAsyncCallback<PersonalAccount>(this) {
            @Override
            protected void success(PersonalAccount result) {
                // A link result makes the frame navigate to the URL; any other result is treated
                // as markup and written directly into the frame's document.
                if (result.isLink()) {
                    frame.setUrl(result.getContent());
                } else {
                    frame.write(result.getContent());
                }
            }
        });
    }

    private void addHandlers() {
        // One method serves all three event types; each cast selects the handler interface that
        // the method reference implements for that registration.
        frame.addFrameDomHandler((ClickHandler) this::handleEventAction, ClickEvent.getType());
        frame.addFrameDomHandler((DoubleClickHandler) this::handleEventAction, DoubleClickEvent.getType());
        frame.addFrameDomHandler((ChangeHandler) this::handleEventAction, ChangeEvent.getType());
    }

    private void handleEventAction(DomEvent event) {
        NativeEvent nativeEvent = event.getNativeEvent();
        // The target is the innermost element that was hit, so the attribute is read only from
        // that element and not from its ancestors.
        Element element = (Element) nativeEvent.getEventTarget().cast();
        String action = element.getAttribute(ACTION_ATTRIBUTE_NAME);
        if (action != null) {
            doAction(action);
        }
    }

    private void doAction(String action) {
        // Values that are not Stimate JSON are ignored, and parsed maps whose command is anything
        // other than "request" are dropped too.
        if (StimateJsonUtils.isStimateJson(action)) {
            Map<String, Object> map = StimateJsonUtils.parseHref(action);
            String command = (String) map.get("command");
            if (!Strings.isNullOrEmpty(command) && "request".equals(command)) {
                doRequest(map);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void doRequest(Map<String, Object> map) {
        // Example: JSON with module "m", token "t" and params {"id": "5"} yields a request for m
        // with token t carrying the parameter id=5.
        RpcRequest rpcRequest = new RpcRequest((String) map.get("module"), (String) map.get("token"));

        // The params entry is cast unchecked to a string map; when it is absent or empty, the
        // request goes out with no parameters.
        Map<String, String> params = (Map<String, String>) map.get("params");
        if (!Lists.isNullOrEmpty(params)) {
            params.forEach(rpcRequest::addParameter);
        }

        // The reply is read from the response's "Result" attribute as a string.
        StimateAsyncCall.doCall(() -> StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync(
                "Result",
                rpcRequest,
                new StimateAsyncResponseCallback<String>() {
                    @Override
                    protected void success(StimateAsyncResponse<String> result) {
                        String res = result.getResult();
                        // A null or empty result leaves the current frame content as it is; any
                        // other result replaces the whole document.
                        if (!Strings.isNullOrEmpty(res)) {
                            frame.write(res);
                        }
                        // The workspace is unmasked in this success callback whether or not any
                        // content was written.
                        Application.getWorkspace().unmask();
                    }
                }
        ));
    }

    private Function<String, Boolean> createAnchorClickHandler() {
        // Returns true after handing a Stimate JSON href to doAction, and false for any other
        // href, so ordinary links are left to the frame.
        return href -> {
            if (StimateJsonUtils.isStimateJson(href)) {
                doAction(href);
                return true;
            } else {
                return false;
            }
        };
    }
}
