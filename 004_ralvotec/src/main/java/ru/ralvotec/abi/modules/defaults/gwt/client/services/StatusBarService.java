/*
 * Declares a status bar where messages are shown and removed by id inside groups: one shared group
 * plus one group per site item id, each group also being Orderable.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.services;

import com.sencha.gxt.core.client.Style.HorizontalAlignment;

import ru.ralvotec.abi.common.gwt.client.util.Orderable;

public interface StatusBarService {

	public interface MessagesGroup extends Orderable {

		void showText(String id, String text);

		void showText(String id, String text, HorizontalAlignment align);

		/**
		 * width is passed on together with the text; the variant without an alignment uses the
		 * group's default set through setAlign.
		 */
		void showBoxedText(String id, String text, int width);

		void showBoxedText(String id, String text, int width, HorizontalAlignment align);

		void remove(String... ids);

		void removeAll();

		/**
		 * Задаёт выравнивание, используемое последующими вызовами <code>showText</code> и
		 * <code>showBoxedText</code>, в которых выравнивание не указано явно.
		 */
		void setAlign(HorizontalAlignment align);

	}

	MessagesGroup getSharedGroup();

	/**
	 * Returns the message group tied to the site item with the given id.
	 */
	MessagesGroup getSiteItemGroup(String siteItemId);

}
