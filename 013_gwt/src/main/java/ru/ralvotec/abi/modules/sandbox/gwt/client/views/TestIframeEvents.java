/*
 * Test view showing that a link inside an iframe can be handled by the parent page. Each attach
 * creates a frame, writes a small document into it and wraps that document's link in a `MyAnchor`.
 * The anchor's click handler cancels the link and shows its href from the parent. `onDetach`
 * detaches the anchor and then removes the frame.
 */
package ru.ralvotec.abi.modules.sandbox.gwt.client.views;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Frame;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

/**
 * Test on handling events within iFrames
 *
 */
@TestView
public class TestIframeEvents extends Composite {

	/**
	 * The element lives outside any widget tree, so the constructor calls `onAttach` itself to
	 * start event delivery; the public `onDetach` lets the outer view end it.
	 */
	static class MyAnchor extends Anchor {
		/**
		 * Just change access from protected to public
		 * @param element
		 */
		public MyAnchor(Element element) {
			super(element);
			super.onAttach();
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}
	}
	
	private VerticalLayoutContainer container = new VerticalLayoutContainer();
	
	private Frame frame;
	
	private MyAnchor anchor;
	
	@Override
	protected void onAttach() 
	{
		// Runs on every attach; onDetach removes the previous frame.
		super.onAttach();
		// `super.onAttach` has already run, so the new frame goes straight into the document; an
		// iframe outside the document has no content window to write into.
		frame = new Frame();
		container.add(frame, new VerticalLayoutContainer.VerticalLayoutData(200d, 200d));
		// Cast to `IFrameElement` to reach the frame's content document.
		final IFrameElement frameElement = frame.getElement().cast();
		
		writeToFrame(frameElement, "<html><body><a id='link1' href='javascript:alert(\"From IFrame\")'>Sandbox</a></body></html>");
		
		
		// The written document is queried right after `writeToFrame` closes it.
		Element link1Element = frameElement.getContentDocument().getElementById("link1");
		anchor = new MyAnchor(link1Element);
		anchor.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				event.getNativeEvent().stopPropagation();
				// Stops the link's javascript: href from running inside the frame.
				event.getNativeEvent().preventDefault();
				// The event target is the clicked link inside the frame.
				AnchorElement anchorElement = event.getNativeEvent().getEventTarget().cast();
				Window.alert("Handled in parent document\nhref="+anchorElement.getHref());
			}
		});
	}

	
	@Override
	protected void onDetach()
	{
		// The anchor is detached before its frame is removed.
		anchor.onDetach();
		container.remove(frame);
		super.onDetach();
	}

	public TestIframeEvents() {
		initWidget(container);
	}

	/**
	 * Replaces the frame's whole document with the given HTML.
	 */
	private native void writeToFrame(IFrameElement frameElement, String html) /*-{
		frameElement.contentWindow.document.open();
		frameElement.contentWindow.document.write(html);
		frameElement.contentWindow.document.close();
		
	}-*/;
}
