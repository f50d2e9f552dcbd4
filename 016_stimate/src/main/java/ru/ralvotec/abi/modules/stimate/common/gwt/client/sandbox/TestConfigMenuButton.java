/*
 * Sandbox view with one button that, on each click, calls getConfig on the common asynchronous RPC
 * service.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestConfigMenuButton extends Composite {

    public TestConfigMenuButton() {
        VerticalLayoutContainer container = new VerticalLayoutContainer();
        // initWidget receives the container before the button is added, and the container stays
        // the composite's only widget.
        initWidget(container);

        final TextButton button = new TextButton("click me", new SelectEvent.SelectHandler() {
            @Override
            public void onSelect(SelectEvent event) {
                // Each click starts a new call with a fresh callback whose type the diamond
                // infers. Nothing here reads the result, so any handling rests with that callback.
                StimateCommonRpc.Async.getConfig(new StimateAsyncResponseCallback<>());
            }
        });

        container.add(button);
    }
}
