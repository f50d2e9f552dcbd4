/*
 * Contract for a host holding a group of workspace tabs (SiteItem), which adds, removes and
 * activates them either as objects or by their string id and reports the active one.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * Интерфейс сайта - группы вкладок на рабочей области
 * 
 * 
 */
public interface SiteHost {

	void add(List<SiteItem> siteItems);

	void add(SiteItem siteItem);

	void remove(SiteItem siteItem);

	void activate(SiteItem siteItem);

	boolean containsView(String id);

	void activate(String id);

	Widget asWidget();

	List<SiteItem> getSiteItems();

	void initialize();

	<T extends SiteItem> T getById(String siteItemId);

	void updateHeaderSiteItem(String id, String title, ImageResource icon);

	SiteItem getActiveSiteItem();

	void refresh();
}
