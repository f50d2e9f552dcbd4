package ru.ralvotec.abi.common.gwt.client.ui.actions;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

/**
 * Процессор для получения нужного вспомогательного класса
 * 
 * Класс использует фабричный подход получения вспомогательного класса для
 * заданного стандартного компонента GXT
 * 
 */
public final class ActionAdapters {

	private ActionAdapters() {}
	
	/**
	 * Получить ActionComponent, предназначенный для заданного виджета
	 * 
	 * @param widget Базовый компонент
	 * @return ActionComponent
	 */
	public static ActionComponent of(Widget widget) {
		// TextButton is checked first; subclasses get the adapter of the first type they match.
		if (widget instanceof TextButton) {
			return new TextButtonAdapter((TextButton) widget);
		}
		if (widget instanceof MenuItem) {
			return new MenuItemAdapter((MenuItem) widget);
		}
		// Only TextButton and MenuItem are supported; any other widget throws.
		throw new IllegalArgumentException("Не найден ActionAdapter для заданного виджета");
	}
	
}
