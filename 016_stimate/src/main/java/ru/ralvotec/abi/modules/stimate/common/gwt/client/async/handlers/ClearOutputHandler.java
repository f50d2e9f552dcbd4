/*
 * Console handler for "programs"/"ClearOutPut" that clears the StimateConsole. The base class
 * resumes the server with an empty map whether or not a console was found.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;

public class ClearOutputHandler extends BaseStimateConsoleHandler {
    public ClearOutputHandler() {
        super("programs", "ClearOutPut");
    }

    @Override
    protected void handle(
            StimateIntermediateResponse intermediateResponse,
            AbiBorderLayoutContainer layout,
            StimateConsole console) {
        // With no console in the workspace, nothing is cleared, but the server is still resumed.
        if (console != null) {
            console.clear();
        }
    }
}
