package ru.ralvotec.abi.common.gwt.client.util;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.form.TriggerFieldCell;
import com.sencha.gxt.cell.core.client.form.ViewData;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.cell.CellComponent;
import com.sencha.gxt.widget.core.client.container.HasLayout;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;

public class WidgetUtils {
	private WidgetUtils() {}

	/**
	 * Layout runs after the current event loop, once pending DOM changes have been applied.
	 */
	public static void deferredLayout(final HasLayout hasLayout) {
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				hasLayout.forceLayout();
			}
		});
	}

	/**
	 * Writes directly into the field of the view data; a null viewData is ignored.
	 */
	public native static void setViewDataCurrentValue(ViewData viewData, String value) /*-{
		if (viewData) {
			viewData.@com.sencha.gxt.cell.core.client.form.ViewData::curValue = value;
		}
	}-*/;

	/**
	 * The component's own context (row and column 0, its value's key and its handler manager); returns null
	 * for null input.
	 */
	public native static Cell.Context createCellComponentContext(CellComponent<?> cellComponent) /*-{
		if (cellComponent) {
			return cellComponent.@com.sencha.gxt.widget.core.client.cell.CellComponent::createContext()();
		} else {
			return null;
		}
	}-*/;

	public static void setComponentEnabled(HasEnabled widget, boolean enabled) {
		if (widget != null) {
			widget.setEnabled(enabled);
		}
	}
	

	/**
	 * Находит родителя, реализующего интерфейс HasLayout
	 * 
	 * @param widget
	 *            - виджет, для которого выполняется поиск родителя
	 * @return объект, реализующий HasLayout или null
	 */
	public static HasLayout findParentWithLayout(Widget widget) {
			// Starts with the widget itself, so a widget that has a layout returns itself.
			for (Widget parent = widget; parent != null; parent = parent.getParent()) {
				if (parent instanceof HasLayout) {
					return (HasLayout) parent;
				}
			}
		return null;
	}

	/**
	 * Runs the cell's blur logic: GXT 3.1.1's own doTriggerBlur, which blurs the trigger and finishes the edit
	 * with the cell's last context (that GXT has no global event handler or fired map to set aside).
	 */
	public native static void doTriggerBlur(TriggerFieldCell<?> triggerFieldCell) /*-{
		triggerFieldCell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::doTriggerBlur()();
	}-*/;

	/**
	 * Components keep data in their own map; other widgets use a property on their element, so the
	 * two stores are separate.
	 */
	public static <X> X getData(Widget widget, String key) {
		if (widget instanceof Component) {
			return ((Component) widget).<X>getData(key);
		} else {
			return (X) widget.getElement().getPropertyObject(key);
		}
	}

	public static void setData(Widget widget, String key, Object data) {
		if (widget instanceof Component) {
			((Component) widget).setData(key, data);
		} else {
			widget.getElement().setPropertyObject(key, data);
		}
	}

	/**
	 * Reaches the protected ensureHandlers of Widget, creating the handler manager when it is
	 * missing.
	 */
	public native static HandlerManager ensureHandlers(Widget widget) /*-{
		return widget.@com.google.gwt.user.client.ui.Widget::ensureHandlers()();
	}-*/;
	
	/**
	 * Reports read-only when either the field flag or its input element says so; fields other than
	 * value fields always count as editable.
	 */
	public static boolean isFieldReadonly(Field<?> field) {
        if ((field instanceof ValueBaseField<?>)) {
            ValueBaseField<?> valueField = (ValueBaseField<?>)field;
            if (valueField.isReadOnly()) {
                return true;
            }

            // Assumes the cell has already rendered its input element.
            InputElement input = valueField.getCell().getInputElement(valueField.getElement());
            if (input.isReadOnly()) {
                return true;
            }
        }
        
        return false;
    }
}
