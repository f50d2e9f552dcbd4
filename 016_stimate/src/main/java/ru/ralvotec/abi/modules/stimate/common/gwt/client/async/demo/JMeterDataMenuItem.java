/*
 * Menu item that, when selected, asks the server for a file through JMeterRpc and hands the reply
 * to a new DeferredFileAsyncCallback. An IOException from the call is caught and only its stack
 * trace is printed, so the selection handler never throws it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.io.IOException;

import ru.ralvotec.abi.common.gwt.client.execution.DeferredFileAsyncCallback;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.JMeterRpc;

public class JMeterDataMenuItem extends MenuItem {
    public JMeterDataMenuItem() {
        super("jmeter strong policy");
        this.addSelectionHandler(new SelectionHandler<Item>() {
            @Override
            public void onSelection(SelectionEvent<Item> event) {
                getFile();
            }
        });
    }

    private void getFile(){
        try {
            // The raw cast lets the callback be passed whatever generic type the async method
            // declares. A fresh callback is made for each selection.
            JMeterRpc.Async.getFile((AsyncCallback) new DeferredFileAsyncCallback());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
