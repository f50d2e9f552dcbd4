/*
 * Tooltip test view with a button and a text area under it. The button starts with a configured
 * tooltip whose body says "Click me". Clicking the button replaces the tooltip text with whatever
 * the text area holds at that moment. The text area starts with a long string, which tests how the
 * tooltip wraps within its width limits.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestToolTip extends Composite {

	public TestToolTip() {
		VerticalLayoutContainer container = new VerticalLayoutContainer();
		
		// The field is final because the click lambda below reads it.
		final TextArea textArea = new TextArea();
		textArea.setValue("WWWWWWWWWWWWWWWWWWW_WWWWWWWWWWWWWWWWWWW_WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		
		// The text area is read on each click, not when the view is built, so edits made to it
		// show in the next tooltip.
		TextButton button = new TextButton("over me", e->{			
			((TextButton)e.getSource()).setToolTip(textArea.getValue());
		});
		
		ToolTipConfig toolTipConfig = new ToolTipConfig();
		toolTipConfig.setMinWidth(25);
		// Tooltip width is kept between 25 and 500 pixels, so the long default text wraps at 500.
		toolTipConfig.setMaxWidth(500);
		toolTipConfig.setAnchor(Style.Side.TOP);
		toolTipConfig.setAnchorArrow(false);
		toolTipConfig.setMouseOffsetX(0);
		toolTipConfig.setMouseOffsetY(0);
		// In GXT a dismiss delay of 0 turns off automatic hiding, so the close button set just
		// below is how the tooltip gets closed.
		toolTipConfig.setDismissDelay(0);
		toolTipConfig.setCloseable(true);
		toolTipConfig.setBodyText("Click me");
		button.setToolTipConfig(toolTipConfig);
		
		container.add(button);
		// VerticalLayoutData(1, 1) gives the text area the full width and all the height left
		// under the button.
		container.add(textArea, new VerticalLayoutContainer.VerticalLayoutData(1,1));
		initWidget(container);
	}

}
