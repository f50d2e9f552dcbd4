/*
 * Fills one GXT ToolBar with buttons, check boxes, labels, separators, action-bound buttons or any
 * widget. Follow-up calls configure the most recently added widget: event handlers, pixel size and
 * box layout data. lastWidget is that shared target. It is set by widget and by the methods that
 * go through it, but not by label or actions. build clears it, so configuration calls right after
 * build fail.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.toolbar.LabelToolItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.List;
import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.TextButtonAdapter;

public class ToolBarBuilder implements Builder<ToolBar> {

	private ToolBar toolbar;
	private Widget lastWidget;

	public ToolBarBuilder() {
		toolbar = new ToolBar();
	}

	@Override
    public ToolBar build() {
		// Only lastWidget is reset; the toolbar is not. Later builds return the same instance, and
		// later additions still go into it.
		lastWidget = null;
		return toolbar;
	}

	public ToolBarBuilder button(String text, Runnable handler) {
		// The select event is dropped; the handler just runs on each select.
		TextButton button = new TextButton(text, e -> handler.run());
		return widget(button);
	}

	public ToolBarBuilder button( TextButton button) {
		return widget(button);
	}

	public ToolBarBuilder checkBox(String boxLabel) {
		CheckBox checkBox = new CheckBox();
		checkBox.setBoxLabel(boxLabel);
		return widget(checkBox);
	}

	public ToolBarBuilder widget(Widget widget) {
		lastWidget = widget;
		toolbar.add(widget);
		return this;
	}

	public ToolBarBuilder widget(Builder<? extends Widget> builder) {
		return widget(builder.build());
	}

	public ToolBarBuilder label(String text) {
		// The label is not recorded as lastWidget, so sizing or layout calls after it act on the
		// widget added before it.
		toolbar.add(new LabelToolItem(text));
		return this;
	}

	public ToolBarBuilder actions(List<Action> actions) {
		for (Action action : actions) {
			TextButton button = new TextButton();
			// Each action is bound to its own new button through the adapter. These buttons never
			// become lastWidget.
			action.bind(new TextButtonAdapter(button));
			toolbar.add(button);
		}
		return this;
	}

	public ToolBarBuilder actions(Builder<List<Action>> actions){
		return actions(actions.build());
	}

	public ToolBarBuilder actions(ActionsList actions){
		for (Action action : actions.getActions()) {
			TextButton button = new TextButton();
			action.bind(new TextButtonAdapter(button));
			toolbar.add(button);
		}
		return this;
	}

	public ToolBarBuilder noborders() {
		toolbar.setBorders(false);
		return this;
	}

	public <H extends EventHandler> ToolBarBuilder on(GwtEvent.Type<H> type, H handler) {
		// Fails with a NullPointerException when no widget has been recorded.
		lastWidget.addHandler(handler, type);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> ToolBarBuilder onValueChanged(Consumer<T> handler) {
		// Accepts only widgets that implement HasValueChangeHandlers; any other widget, or none,
		// gets IllegalArgumentException. The handler receives each event's new value.
		if (lastWidget instanceof HasValueChangeHandlers) {
			HasValueChangeHandlers<T> hasValueChangeHandlers = (HasValueChangeHandlers<T>) lastWidget;
			hasValueChangeHandlers.addValueChangeHandler(event->{
				handler.accept(event.getValue());
			});
			return this;
		}
		throw new IllegalArgumentException("Widget doesn't support ValueChangeEvent");
	}

	public ToolBarBuilder w(int width) {
		// For example, w(120) sets the width to "120px".
		lastWidget.setWidth(String.valueOf(width) + "px");
		return this;
	}

	public ToolBarBuilder h(int height) {
		lastWidget.setHeight(String.valueOf(height) + "px");
		return this;
	}

	// Layout data params

	public ToolBarBuilder flex(double flex) {
		// Each layout setter acts on lastWidget's BoxLayoutData through setLayoutDataParam.
		setLayoutDataParam("flex", ld -> ld.setFlex(flex));
		return this;
	}

	public ToolBarBuilder margins(Margins margins) {
		setLayoutDataParam("margins", ld -> ld.setMargins(margins));
		return this;
	}

	public ToolBarBuilder maxSize(int maxSize) {
		setLayoutDataParam("maxSize", ld -> ld.setMaxSize(maxSize));
		return this;
	}

	public ToolBarBuilder minSize(int minSize) {
		setLayoutDataParam("minSize", ld -> ld.setMinSize(minSize));
		return this;
	}

	public ToolBarBuilder separator() {
		// The separator becomes lastWidget, so layout or size calls right after it apply to the
		// separator.
		return widget(new SeparatorToolItem());
	}

	private void setLayoutDataParam(String paramName, Consumer<BoxLayoutContainer.BoxLayoutData> consumer) {
		Preconditions.checkNotNull(lastWidget, "Cannot set " + paramName + ". You must add widget first!");

		// Creates BoxLayoutData only when the widget has none. If the widget already holds layout
		// data of another type, the parameter is skipped without an error.
		if (lastWidget.getLayoutData() == null) {
			lastWidget.setLayoutData(new BoxLayoutContainer.BoxLayoutData());
		}
		if (lastWidget.getLayoutData() instanceof BoxLayoutContainer.BoxLayoutData) {
			consumer.accept((BoxLayoutContainer.BoxLayoutData) lastWidget.getLayoutData());
		}
	}

}
