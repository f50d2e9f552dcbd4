/*
 * Test view with two file drop targets: a grey 400×40 panel and a sample `TestModelGrid`. Each
 * target gets its own `AbiFilesUploader`. When an upload completes, its handler lists the name and
 * id of each uploaded file in an alert. The panel's label reports whether the browser supports the
 * Files API.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiFilesUploader;
import ru.ralvotec.abi.common.gwt.client.widgets.form.events.UploadCompleteEvent;
import ru.ralvotec.abi.common.sandbox.client.common.TestModelGrid;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.gwt.client.html5.Files;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@TestView
public class TestFilesDrop extends Composite {

	private Label dropLabel;
	
	public TestFilesDrop() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		this.initWidget(container);
		
		
		SimplePanel simpleDropTarget = new SimplePanel();
		simpleDropTarget.getElement().getStyle().setBackgroundColor("#d0d0d0");
		simpleDropTarget.setSize("400px", "40px");
		// The support check is made once, when the view is built.
		dropLabel = new Label("Drop Target: " + (Files.isSupported() ? "Files API Supported" : "Files API NOT Supported"));
		simpleDropTarget.add(dropLabel);
		attachSupport(simpleDropTarget);
		container.add(simpleDropTarget);
		
		container.add(new Label("Grid as drop target"));
		TestModelGrid grid = new TestModelGrid();
		grid.setWidth(800);
		grid.setHeight(300);
		grid.setBorders(true);
		container.add(grid);
		attachSupport(grid);
	}

	private void attachSupport(Widget dropTarget) {
		// Each call attaches a separate uploader, so each target reports only the files dropped on
		// it.
		AbiFilesUploader uploader = AbiFilesUploader.attach(dropTarget);
		uploader.addUploadCompleteEventHandler(new UploadCompleteEvent.UploadCompleteEventHandler() {
			
			@Override
			public void onUploadCompleteEvent(UploadCompleteEvent event) {
				StringBuilder message = new StringBuilder();
				message.append("Uploaded files: ");
				
				for (DeferredFileInfo file : event.getFiles()) {
					// A file named a.txt with id 17 adds "a.txt(17) " to the message.
					message.append(file.getName()+"("+file.getId()+") ");
				}
				
				Window.alert(message.toString());
			}
		});

	}
	
}
