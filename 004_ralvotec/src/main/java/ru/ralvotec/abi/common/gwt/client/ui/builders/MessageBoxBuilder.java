/*
 * Builds a GXT MessageBox from a header and message, applying any icon, size and close-icon
 * settings made by the chained setters. Each build call creates a new box, and show builds one and
 * then displays it.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.widget.core.client.box.MessageBox;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class MessageBoxBuilder implements Builder<MessageBox> {
	
	private ImageResource icon;
	private boolean hideCloseIcon;
	private int width = -1;
	private int height = -1;
	private String header;
	private String message;
	private MessageBox messageBox;

	public MessageBoxBuilder(String header, String message) {
		this.header = header;
		this.message = message;
	}

	@Override
	public MessageBox build() {
		// Overrides key handling so Escape hides the box only when isOnEsc() is true. The
		// superclass handler is not called here, so other keys get no handling from this method.
		messageBox = new MessageBox(header, message){
			protected void onKeyPress(Event event) {
				if (isOnEsc() && event.getKeyCode() == KeyCodes.KEY_ESCAPE){
					this.hide();
				}
			}
		};
		messageBox.setBlinkModal(true);
		messageBox.setStyleName(AbiCommonResources.CSS.zIndexBig());
		if (icon != null)
			messageBox.setIcon(icon);
		// Width and height start at -1, so a size is applied only after w or h sets a positive
		// value. A value of zero keeps the box's own size.
		if (width > 0)
			messageBox.setWidth(width);
		if (height > 0)
			messageBox.setHeight(height);
		messageBox.setClosable(!hideCloseIcon);
		return messageBox;
	}
	
	public MessageBoxBuilder icon(ImageResource icon){
		this.icon = icon;
		return this;
	}
	
	public MessageBoxBuilder hideCloseIcon(){
		this.hideCloseIcon = true;
		return this;
	}
	
	public MessageBoxBuilder w(int width){
		this.width = width;
		return this;
	}
	
	public MessageBoxBuilder h(int height){
		this.height = height;
		return this;
	}
	
	public MessageBox show(){
		MessageBox mb = build();
		mb.show();
		return mb;
	}
}
