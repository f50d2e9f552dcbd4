/*
 * A GXT field cell that shows a StateBoxState and steps through a list of allowed states when
 * clicked or when Space is pressed. Shift steps backward instead of forward. Browser events are
 * filtered first: the target must be inside the cell and carry the stateBox style class, and a
 * read-only or disabled cell drops everything except focus and blur. Rendering goes to the
 * appearance, with an options object that carries the disabled and specialStyle flags; a null
 * value is drawn as Unchecked.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.cell.core.client.form.FieldCell;
import com.sencha.gxt.cell.core.client.form.ValueBaseInputCell;
import com.sencha.gxt.core.client.GXT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.field.ValueBaseFieldDefaultAppearance;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;

public class StateBoxCell extends FieldCell<StateBoxState> {
	/**
	 * Render options passed to the appearance; they add the specialStyle flag to the standard
	 * field options.
	 */
	public static class StateBoxCellOptions extends FieldAppearanceOptions {
		private boolean specialStyle = false;

		public boolean isSpecialStyle() {
			return specialStyle;
		}

		public void setSpecialStyle(boolean specialStyle) {
			this.specialStyle = specialStyle;
		}
	}

	/**
	 * Appearance contract: the style class names used by the cell and its states, the render call,
	 * and a per-state style lookup.
	 */
	public interface StateBoxAppearance extends ValueBaseInputCell.ValueBaseFieldAppearance {

		interface StateBoxStyle extends ValueBaseFieldDefaultAppearance.ValueBaseFieldStyle {
			String stateBox();

			String downArrow();

			String upArrow();

			String leftArrow();

			String rightArrow();

			String rightArrowRed();

			String checked();

			String unchecked();

			String reject();

			String unknown();

			String bullet();

			String leftArrowBlue();

			String horizontal();

			String vertical();

			String required();
		}

		void render(SafeHtmlBuilder sb, StateBoxState value, StateBoxCellOptions options);

		ImageResource unchecked();

		StateBoxStyle styles();

		String getStyle(StateBoxState state);
	}

	/**
	 * Copied into the render options on every render; the one- and no-argument constructors set it
	 * to true.
	 */
	private boolean specialStyle = false;

	public StateBoxCell() {
		this(StateBoxState.defaultListStates);
	}

	public StateBoxCell(List<StateBoxState> allowedStates) {
		this(GWT.<StateBoxAppearance>create(StateBoxAppearance.class), allowedStates, true);
	}

	public StateBoxCell(StateBoxAppearance appearance, List<StateBoxState> allowedStates, boolean specialStyle) {
		super(appearance);
		stateBoxAppearance = appearance;
		this.specialStyle = specialStyle;
		// A null or empty list falls back to the default list, so the constructor always leaves a
		// non-empty list and the get(0) and size()-1 calls in the cycling methods are valid.
		this.allowedStates = (allowedStates != null && !allowedStates.isEmpty()) ? allowedStates : StateBoxState.defaultListStates;
	}

	public void onEmpty(XElement parent, boolean empty) {
	}

	@Override
	public boolean isEditing(Context context, Element parent, StateBoxState value) {
		return false;
	}

	@Override
	protected void onFocus(Context context, XElement parent, StateBoxState value, NativeEvent event,
			ValueUpdater<StateBoxState> updater) {
	}

	@Override
	protected void onBlur(Context context, XElement parent, StateBoxState value, NativeEvent event, ValueUpdater<StateBoxState> valueUpdater) {
		// Do nothing

	}

	private List<StateBoxState> allowedStates;
	private StateBoxAppearance stateBoxAppearance;

	@Override
	public void onBrowserEvent(Context context, Element parent, StateBoxState value, NativeEvent event,
			ValueUpdater<StateBoxState> valueUpdater) {
		final Element target = event.getEventTarget().cast();
		if (!parent.isOrHasChild(target)) {
			return;
		}
		// Only events whose own target has the stateBox class go on; events that target some other
		// element inside the cell are ignored.
		if (!((XElement) event.getEventTarget().cast()).hasClassName(stateBoxAppearance.styles().stateBox())) {
			return;
		}
		final String eventType = event.getType();
		// On IE8, a read-only cell also cancels keydown for every key except Tab (code 9).
		if ((isReadOnly() || isDisabled()) && !"blur".equals(eventType) && !"focus".equals(eventType)) {
			if (GXT.isIE8() && "keydown".equals(eventType) && 9 != event.getKeyCode() && isReadOnly()) {
				event.preventDefault();
				event.stopPropagation();
			}
			return;
		}

		// The base field handling runs only for events that passed the filters above.
		super.onBrowserEvent(context, parent, value, event, valueUpdater);

		final String type = event.getType();

		if (isDisabled()) {
			event.preventDefault();
			event.stopPropagation();
			return;
		}

		// Space on keydown counts the same as a click.
		final boolean spacePressed = "keydown".equals(type) && event.getKeyCode() == KeyCodes.KEY_SPACE;

		if ("click".equals(type) || spacePressed) {
			event.preventDefault();
			event.stopPropagation();
			// With allowed states [A, B, C] and value B, a click gives C and Shift+click gives A.
			final StateBoxState newValue = event.getShiftKey() ? getPrevValue(value) : getNextValue(value);
			setValue(context, parent, newValue);
			if (valueUpdater != null) {
				valueUpdater.update(newValue);
			}
		}
	}

	/**
	 * Moves to the next state, wrapping from the last state to the first; a value not in the list,
	 * null included, also yields the first state, e.g. C to A in [A, B, C].
	 */
	private StateBoxState getNextValue(StateBoxState currentValue) {
		final int index = allowedStates.indexOf(currentValue);
		return (index >= 0 && (allowedStates.size() != (index + 1))) ? allowedStates.get(index + 1) : allowedStates.get(0);
	}

	private StateBoxState getPrevValue(StateBoxState currentValue) {
		final int index = allowedStates.indexOf(currentValue);
		// An index of 0, or -1 for a value not in the list, wraps to the last state.
		return (index <= 0) ? allowedStates.get(allowedStates.size() - 1) : allowedStates.get(index - 1);
	}

	@Override
	public void render(Context context, StateBoxState value, SafeHtmlBuilder sb) {
		StateBoxCellOptions opts = new StateBoxCellOptions();
		opts.setDisabled(isDisabled());
		opts.setSpecialStyle(specialStyle);
		// Only the drawing treats null as Unchecked; the value stays null for cycling, so a click
		// on a null value goes to the first allowed state.
		getAppearance().render(sb, value == null ? StateBoxState.Unchecked : value, opts);

	}

	@Override
	public StateBoxAppearance getAppearance() {
		return (StateBoxAppearance) super.getAppearance();
	}

	public List<StateBoxState> getAllowedStates() {
		return allowedStates;
	}

	public void setAllowedStates(List<StateBoxState> allowedStates) {
		// Unlike the constructor, this stores the list as given, with no fallback to the default
		// list.
		this.allowedStates = allowedStates;
	}
}
