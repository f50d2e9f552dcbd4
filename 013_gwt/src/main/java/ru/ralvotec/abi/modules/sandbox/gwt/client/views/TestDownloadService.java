package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.execution.DeferredFileAsyncCallback;
import ru.ralvotec.abi.modules.sandbox.gwt.client.rpc.TestDownloadRpc;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

/**
 * Testing of DownloadRPC service
 * <p>
 * UI Map:
 * <ul>
 * <li> [button] Generate Report - generates report to server and download it to browser
 * </ul>
 * End of UI map
 * <p>
 */
@TestView
public class TestDownloadService extends Composite {
	public TestDownloadService() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		this.initWidget(container);
		container.add(new TextButton("Generate Report", new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				doReport();
			}
		}));
	}

	protected void doReport() {
		// Async is null off the client, so this only works in the browser.
		TestDownloadRpc.Async.generateReport("param",
				(AsyncCallback) new DeferredFileAsyncCallback());
	}

}
