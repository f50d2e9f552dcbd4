/*
 * Handles programs/ShowOutPut by expanding the south region of the given layout; the console
 * argument and the response are not used.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.sencha.gxt.core.client.Style;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;

public class ShowOutputHandler extends BaseStimateConsoleHandler {

    public ShowOutputHandler() {
        super("programs", "ShowOutPut");
    }

    @Override
    protected void handle(StimateIntermediateResponse intermediateResponse, final AbiBorderLayoutContainer layout, StimateConsole console) {
        // A null layout leaves this handler with nothing to do.
        if (layout != null) {
            layout.expand(Style.LayoutRegion.SOUTH);
        }
    }

}
