/*
 * Sandbox test view with a single button that opens a fresh UploadFileDialog each time it is
 * clicked. When that dialog hides, a browser alert shows the file name and deferred id the dialog
 * reports.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent.DialogHideHandler;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent.SelectHandler;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestUploads extends Composite {

	public TestUploads() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		// The container is set as the root widget before the button is added to it, which
		// Composite allows.
		initWidget(container);
		container.add(new TextButton("TestUploadFileDialog", new SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				onTestUploadFileDialog();	
			}
		}));
	}
	private void onTestUploadFileDialog() {
		UploadFileDialog dlg = new UploadFileDialog();
		dlg.addDialogHideHandler(new DialogHideHandler() {
			@Override
			public void onDialogHide(DialogHideEvent event) {
				// This runs on every hide, whichever button closed the dialog, so after a cancel
				// the alert shows whatever values the dialog holds at that moment.
				UploadFileDialog source = (UploadFileDialog)event.getSource();
				Window.alert("FileName=" + source.getFileName()+", deferredId="+source.getDeferredId());

			}
		});
		dlg.show();
	}

}
