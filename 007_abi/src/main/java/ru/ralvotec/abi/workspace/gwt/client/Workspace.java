package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;
import ru.ralvotec.abi.workspace.gwt.client.services.MainMenuService;

public interface Workspace {
	/**
	 * Имена сайтов рабочей области
	 */
	enum Sites {
		/**
		 * Names of the workspace sites, as passed to getSite.
		 */
		MainMenu, Left, Status, Content
	}

	Widget asWidget();

	/**
	 * Mask whole screen with interactive progress dlg
	 */
	void mask();

	/**
	 * Mask whole screen with interactive progress dlg
	 * 
	 * @param text
	 */
	void mask(String text);

	/**
	 * Mask whole screen with interactive progress dlg
	 * 
	 * @param delayMillis
	 */
	void mask(int delayMillis);

	/**
	 * Mask whole screen with interactive progress dlg
	 * 
	 * @param text
	 * @param delayMillis
	 */
	void mask(String text, int delayMillis);

	void unmask();

	void forceUnmask();

	/**
	 * Display error message
	 * 
	 * @param msg
	 */
	public abstract void error(String msg, Runnable callback);

	/**
	 * Display error message
	 * 
	 * @param msg
	 */
	public abstract void error(String msg);

	/**
	 * Display error message
	 * 
	 * @param title
	 * @param msg
	 */
	public abstract void error(String title, String msg);

	/**
	 * Display error message
	 * 
	 * @param title
	 * @param msg
	 * @param callback
	 */
	public abstract void error(String title, String msg, Runnable callback);

	/**
	 * Unlike error(), this is given the raw exception, and the implementation decides how to show
	 * it.
	 */
	void handleException(Throwable exc);

	/**
	 * Display warning message
	 * 
	 * @param title
	 * @param msg
	 */
	void warning(String title, String msg, Runnable callback);

	/**
	 * Display error message and the stack trace
	 * 
	 * @param msg
	 * @param t
	 */
	public abstract void error(String msg, Throwable t);

	/**
	 * Display error message and the stack trace
	 * 
	 * @param msg
	 * @param t
	 */
	public abstract void error(String msg, Throwable t, Runnable callback);

	void load(AsyncCallback<Void> complete);

	/**
	 * Показать диалог предупреждения
	 * 
	 * @param title
	 *            заголовок
	 * @param msg
	 *            сообщение
	 * @param onOk
	 *            callback для OK
	 */
	void confirm(String title, String msg, Runnable onOk);

	/**
	 * Показать диалог предупреждения с возможностью принудительного отказа
	 * 
	 * @param title
	 *            заголовок
	 * @param msg
	 *            сообщение
	 * @param onOk
	 *            callback для ОК
	 * @param onNo
	 *            callback для отказа
	 */
	void confirm(String title, String msg, Runnable onOk, Runnable onNo);

	NavigationModel getMainMenu();

	NavigationModel getMainToolbar();

	/**
	 * Throws IllegalArgumentException when no site has this id.
	 */
	SiteHost getSite(String siteId) throws IllegalArgumentException;

	<T extends SiteItem> T getSiteItemById(String siteId, String siteItemId) throws IllegalArgumentException;	

	MainMenuService getMainMenuManager();

	boolean isMaximized();

	boolean isMaximizeSupported();

	void minimize();

	void maximize();

	void setTitle(String title);

	NavigationModel getNavigation();

	EventBus getEventBus();

	PlaceController getPlaceController();

	<T> T getService(Class<T> clazz);

	void info(String title, String message, Runnable onClose);

	void initialize();
}
