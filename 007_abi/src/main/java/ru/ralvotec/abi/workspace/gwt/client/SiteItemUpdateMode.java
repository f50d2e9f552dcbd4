package ru.ralvotec.abi.workspace.gwt.client;

/**
 * Mode of content update for SiteItem instances Определяет тактику обновления
 * содержимого SiteItem
 * 
 * 
 */
public enum SiteItemUpdateMode {

	/**
	 * Делегировать действия updateMode - хосту, в котором содержитя SiteItem
	 */
	DelegateToHost,

	/**
	 * Обновление контента фреймворком не производится. Например, если контент
	 * обновляется сервером.
	 */
	Custom,

	/**
	 * Обновление контента фреймворком не производитсяю Например, если пользователь
	 * знает когда это нужно делать. Сайт не намерен отслеживать показываемое
	 * содержимое
	 */
	None

}
