/*
 * Appends text that the server sends with ("programs", "OutPutText") to the stimate console. This
 * handle overload receives the layout and the console from BaseStimateConsoleHandler.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;

public class OutputTextHandler extends BaseStimateConsoleHandler {
    public OutputTextHandler() {
        super("programs", "OutPutText");
    }

    @Override
    protected void handle(StimateIntermediateResponse intermediateResponse,
            AbiBorderLayoutContainer layout, StimateConsole console) {
        // Nothing is appended when there is no console or no "Text" parameter. Each message gets a
        // trailing newline, so successive messages land on separate lines.
        if (console != null && intermediateResponse.hasParam("Text"))
            console.append(intermediateResponse.getParamAsString("Text") + "\n");
    }
}
