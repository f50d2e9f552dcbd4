/*
 * Template for intermediate response handlers that act on the console. It looks up the workspace
 * "layout" site and the "stimateConsole" site item, passes them to the subclass hook, and then
 * completes the callback with an empty parameter map. Either argument is null when its site or
 * item is not present. The callback is reached only after the hook returns normally, so subclass
 * work must be synchronous or independent of the reply.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

abstract class BaseStimateConsoleHandler extends AbstractStimateIntermediateResponseHandler {
    BaseStimateConsoleHandler(String module, String token) {
        super(module, token);
    }

    @Override
    public void handle(String dispatchSessionId,
                       StimateIntermediateResponse intermediateResponse,
                       StimateIntermediateResponseHandlerCallback callback) {
        SiteHost site = Application.getWorkspace().getSite("layout");
        // The cast assumes the layout site's widget is an AbiBorderLayoutContainer.
        AbiBorderLayoutContainer layout = site != null ? (AbiBorderLayoutContainer) site.asWidget() : null;
        ComponentSiteItem siteItem = (ComponentSiteItem) Application.getWorkspace().getSiteItemById("layout", "stimateConsole");
        StimateConsole console = siteItem != null ? (StimateConsole) siteItem.getComponent() : null;

        handle(intermediateResponse, layout, console);

        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();

        // Console handlers always resume the server with no values. If the hook throws, this line
        // is not reached.
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

    /**
     * Subclasses must accept null for layout and console.
     */
    protected abstract void handle(StimateIntermediateResponse intermediateResponse, AbiBorderLayoutContainer layout, StimateConsole console);
}
