package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.form.FieldSet;

/**
 * Утилитарный класс для обертывания контролов в простейшие контейнеры.
 */
public class WidgetWrapUtil {
	/**
	 * Утилитарный класс...
	 */
	private WidgetWrapUtil() {
	}

	/**
	 * Обертывает виджеты в <code>{@link VerticalPanel}</code>.
	 *
	 * @param widgets виджеты (0..n) <code>{@link Widget}</code>.
	 * @return обертка <code>{@link VerticalPanel}</code> с <code>{@link Widget}</code>'ами.
	 */
	public static VerticalPanel wrapVerticalPanel(Widget... widgets) {
		// Widgets are added in argument order. With no arguments, an empty panel is returned.
		VerticalPanel vp = new VerticalPanel();
		for (Widget w : widgets)
			vp.add(w);
		return vp;
	}

	/**
	 * Обертывает виджеты в <code>{@link HorizontalPanel}</code>.
	 *
	 * @param widgets виджеты (0..n) <code>{@link Widget}</code>.
	 * @return обертка <code>{@link HorizontalPanel}</code> с <code>{@link Widget}</code>'ами.
	 */
	public static HorizontalPanel wrapHorizontalPanel(Widget... widgets) {
		// Widgets are laid out left to right in argument order.
		HorizontalPanel hp = new HorizontalPanel();
		for (Widget w : widgets)
			hp.add(w);
		return hp;
	}

	/**
	 * Обертывает виджет в <code>{@link FieldSet}</code>.
	 *
	 * @param caption заголовок.
	 * @param widget <code>{@link Widget}</code>.
	 * @return обертка <code>{@link FieldSet}</code> с <code>{@link Widget}</code>'ом.
	 */
	public static FieldSet wrapFieldSet(String caption, Widget widget) {
		// The caption becomes the fieldset heading and the widget is its only content.
		FieldSet fieldSet = new FieldSet();
		fieldSet.setHeadingText(caption);
		fieldSet.add(widget);
		return fieldSet;
	}
}
