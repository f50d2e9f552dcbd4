package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.sencha.gxt.widget.core.client.Component;

/**
 * Базовый вспомогательный класс для ActionComponent с поддержкой свойства enabled
 * 
 * @param <T> Тип Component
 */
public abstract class AbstractComponentAdapter<T extends Component> extends AbstractWidgetAdapter<T> {

	/**
	 * Adds enabled support, which a plain Widget lacks, by passing it to the GXT Component.
	 */
	public AbstractComponentAdapter(T widget) {
		super(widget);
	}

	@Override
	public void setEnabled(boolean enabled) {
		widget.setEnabled(enabled);
	}

}
