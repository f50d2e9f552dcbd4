/*
 * Handles programs/HideOutPut by collapsing the south region of the console's border layout; the
 * console itself is left untouched.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.sencha.gxt.core.client.Style;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.StimateConsole;

public class HideOutputHandler extends BaseStimateConsoleHandler {
	
	public HideOutputHandler() {
		super("programs", "HideOutPut");
	}

	@Override
	protected void handle(StimateIntermediateResponse intermediateResponse, AbiBorderLayoutContainer	layout, StimateConsole console) {
		// When there is no layout the request has no effect.
		if (layout != null) {
			layout.collapse(Style.LayoutRegion.SOUTH);
		}
	}
}
