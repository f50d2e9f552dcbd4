/*
 * Sandbox test view with two buttons, each building and showing a new GXT prompt dialog: one
 * single-line, one multi-line. Both dialogs are pre-filled with a default value and have the
 * browser input behind their field limited to three characters. Each dialog gets a hide handler
 * that shows a browser alert with the field's current value, but only when the OK button closed
 * it.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.gwt.dom.client.InputElement;
import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.Dialog.PredefinedButton;
import com.sencha.gxt.widget.core.client.box.AbstractInputMessageBox;
import com.sencha.gxt.widget.core.client.box.MultiLinePromptMessageBox;
import com.sencha.gxt.widget.core.client.box.PromptMessageBox;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent.DialogHideHandler;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent.SelectHandler;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;

import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

/**
 * Picked up by TestsDefinitionGenerator, which registers this class through its no-arg constructor
 * unless the annotation's value is true or the include filter leaves out its simple name.
 */
@TestView
public class TestPromptMessageBox extends Composite {

	public TestPromptMessageBox() {
		HBoxLayoutContainer hb = new HBoxLayoutContainer();
		hb.add(new TextButton("PropmptMessageBox", new SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				showPropmptMessageBox();
				
			}
		}));
		hb.add(new TextButton("MultilinePropmptMessageBox", new SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				showMultilinePropmptMessageBox();
			}
		}));
		// The container becomes the Composite's root widget only after both buttons have been
		// added to it.
		initWidget(hb);
	}
	private void showMultilinePropmptMessageBox() {
		MultiLinePromptMessageBox mb = new MultiLinePromptMessageBox("Title", "Message");
		mb.setWidth(600);
		// Only the text area is resized to 400; the box itself was set to a width of 600 just
		// above.
		mb.getField().setHeight(400);
		mb.getField().setValue("Default value");
		
		// The field is cell-based, so the raw DOM input is found by asking its cell for the input
		// inside the field's root element. maxLength only restricts what the user types, so the
		// 13-character default set above stays whole.
		InputElement el = (InputElement) ((ValueBaseField<?>) mb.getField()).getCell().getInputElement(mb.getField().getElement()).cast();
		el.setMaxLength(3);
		mb.addDialogHideHandler(new DialogHideHandler() {
			@Override
			public void onDialogHide(DialogHideEvent event) {
				// Cancel, or any other way of closing the dialog, produces no alert.
				if(event.getHideButton()==PredefinedButton.OK){
					// Casting the source to AbstractInputMessageBox, the shared base class of both
					// boxes, lets the same handler code serve either dialog.
					Window.alert(((AbstractInputMessageBox)event.getSource()).getField().getValue());
				}
				
			}
		});
		mb.show();
	}
	private void showPropmptMessageBox() {
		PromptMessageBox mb = new PromptMessageBox("Title", "Message");
		mb.getField().setValue("Default value");
		
		// The same lookup as in the multi-line case, without the extra cast.
		InputElement el = ((ValueBaseField<?>) mb.getField()).getCell().getInputElement(mb.getField().getElement());
		el.setMaxLength(3);
		mb.addDialogHideHandler(new DialogHideHandler() {
			@Override
			public void onDialogHide(DialogHideEvent event) {
				if(event.getHideButton()==PredefinedButton.OK){
					Window.alert(((AbstractInputMessageBox)event.getSource()).getField().getValue());
				}
				
			}
		});
		mb.show();
	}

}
