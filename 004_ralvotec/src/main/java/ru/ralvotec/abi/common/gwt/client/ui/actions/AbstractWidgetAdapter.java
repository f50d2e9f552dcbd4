package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;

import javax.annotation.Nonnull;

/**
 * Базовый класс для интеграции элементов интерфейса с Action
 * 
 * Данный класс реализует некоторые основные свойства. Специализированные классы могут и должны расширять функционал
 * данного класс согласно указанным в нем разделам
 * 
 * @param <T> Тип виджета
 */
public abstract class AbstractWidgetAdapter<T extends Widget> implements ActionComponent {

	/**
	 * Never null: the constructor checks it.
	 */
	protected T widget;

	/**
	 * 
	 * @param widget Исходный виджет
	 */
	public AbstractWidgetAdapter(@Nonnull T widget) {
		Preconditions.checkNotNull(widget);
		this.widget = widget;
	}

	@Override
	public void setVisible(boolean visible) {
		widget.setVisible(visible);
	}

	/**
	 * Unchecked cast; a wrong R fails with ClassCastException only at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <R> R as() {
		return (R) widget;
	}

}
