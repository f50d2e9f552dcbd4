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
			viewData.@com.sencha.gxt.cell.core.client.form.ViewData::currentValue = value;
		}
	}-*/;

	/**
	 * Context with row and column 0, keyed by the component's id; returns null for null input.
	 */
	public native static Cell.Context createCellComponentContext(CellComponent<?> cellComponent) /*-{
		if (cellComponent) {
			return @com.google.gwt.cell.client.Cell.Context::new(IILjava/lang/Object;)(0, 0, cellComponent.@com.sencha.gxt.widget.core.client.Component::getId()());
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
	 * Runs the cell's blur logic while global event handlers are detached and the fired map is
	 * cleared, then restores both in finally even if blur throws.
	 */
	public native static void doTriggerBlur(TriggerFieldCell<?> triggerFieldCell) /*-{
		var cell = triggerFieldCell;
		var view = cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::getView()();
		var context = cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::context;
		var globalEventHandler = undefined;
		if (context) {
			if (context._a) {
				globalEventHandler = cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::globalEventHandler;
				view.unbindGlobalEvents(globalEventHandler);
			}

		}
		var originalFiredMap = cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::originalFiredMap;
		cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::originalFiredMap = undefined;
		try {
			cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::onBlur(Lcom/sencha/gxt/cell/core/client/form/ValueBaseInputCell;Lcom/sencha/gxt/cell/core/client/form/ValueBaseInputCell$ParseResult;Lcom/sencha/gxt/cell/core/client/form/TriggerFieldResources$TriggerFieldAppearance;Lcom/sencha/gxt/core/client/dom/XElement;Lcom/sencha/gxt/cell/core/client/form/ViewData;)(cell, null, cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::resources, cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::getInputElement(Lcom/google/gwt/dom/client/Element;)(parent), cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::getViewData(Ljava/lang/Object;)(context.@com.google.gwt.cell.client.Cell.Context::getKey()()));
		} finally {

			cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::globalEventHandler = globalEventHandler;
			cell.@com.sencha.gxt.cell.core.client.form.TriggerFieldCell::originalFiredMap = originalFiredMap;
			if (globalEventHandler) {
				view.bindGlobalEvents(globalEventHandler);
			}
		}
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
