/*
 * Adds a right-aligned toolbar button that asks the server, through the demo RPC, to run program
 * 172 and shows the returned result in a browser alert. The button is created in the constructor
 * with this object as its select handler. It is placed on the toolbar only in onAttached, once the
 * superclass attach has run. onSelect checks the event source, so only this button starts the
 * call.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo.rpc.StimateCallbacksDemoRpc;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.ToolBarSiteItem;

public class CallbacksTestToolbarSiteItem extends ToolBarSiteItem implements SelectEvent.SelectHandler {
    private TextButton testButton;

    public CallbacksTestToolbarSiteItem() {
        super("callbacks.test", "Тест серверных вызовов");

        testButton = new TextButton("Exec testing program", this);
    }

    private void execTestingProgram() {
        // The program id is fixed. Only success is overridden here, so any other outcome is left
        // to StimateAsyncResponseCallback.
        StimateCallbacksDemoRpc.Async.executeAblProgram(172, new StimateAsyncResponseCallback<StimateCallbacksDemoModel>() {
            @Override
            protected void success(StimateAsyncResponse<StimateCallbacksDemoModel> result) {
                Window.alert("ABL script result: " + result.getResult());
            }
        });
    }

    @Override
    public void onAttached(SiteHost siteHost) {
        super.onAttached(siteHost);

        // Runs after super.onAttached, so the button is added to the toolbar the host has
        // attached. This happens again on each attach.
        getToolBar().add(testButton, Style.HorizontalAlignment.RIGHT);
    }

    @Override
    public void onSelect(SelectEvent event) {
        // An identity check against the stored button, so select events from other sources are
        // ignored.
        if (event.getSource() == testButton) {
            execTestingProgram();
        }
    }
}
