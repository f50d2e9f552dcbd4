/*
 * Describes one tab of a workspace site: its id, title, icon, order and update mode, plus
 * lifecycle hooks that receive the SiteHost when the tab is attached, activated, deactivated,
 * detached or asked to close. The default hooks do nothing except track the attached flag and
 * accept closing, so subclasses override them to react.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.common.gwt.client.util.Orderable;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

/**
 * Элемент сайта (вкладка на рабочей области)
 * 
 * 
 */
public class SiteItem implements Orderable {

	private int order;
	private String id;
	private boolean closable;
	private boolean singletone;
	private ImageResource icon;
	private String title;
	private NavigationItem navigationItem;
	/**
	 * Starts as a fresh layout object, so getSiteItemLayoutData is non-null unless a caller sets
	 * null.
	 */
	private SiteItemLayoutData siteItemLayoutData = new SiteItemLayoutData();
	/**
	 * Defaults to DelegateToHost; the no-op update method is documented as used only when this is
	 * Custom.
	 */
	private SiteItemUpdateMode updateMode = SiteItemUpdateMode.DelegateToHost;
	/**
	 * Set only by onAttached and onDetached, so an override of either that skips super leaves
	 * isAttached stale.
	 */
	private boolean attached;

	public SiteItem(String id, String title) {
		super();
		this.id = id;
		this.title = title;
	}

	@Override
	public int getOrder() {
		// Read by Orderable.COMPARATOR, which sorts items by this value in ascending order; unset
		// items have order 0.
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	public boolean isSingletone() {
		return singletone;
	}

	public void setSingletone(boolean singletone) {
		this.singletone = singletone;
	}

	public ImageResource getIcon() {
		return icon;
	}

	public void setIcon(ImageResource icon) {
		this.icon = icon;
	}

	public NavigationItem getNavigationItem() {
		return navigationItem;
	}

	public void setNavigationItem(NavigationItem navigationItem) {
		this.navigationItem = navigationItem;
	}

	public SiteItemLayoutData getSiteItemLayoutData() {
		return siteItemLayoutData;
	}

	public void setSiteItemLayoutData(SiteItemLayoutData siteItemLayoutData) {
		this.siteItemLayoutData = siteItemLayoutData;
	}

	@Override
	public String toString() {
		return "SiteItem [id=" + id + ", title=" + title + "]";
	}

	/**
	 * Обработчик нажатия на вкладку SiteItem
	 * 
	 * @param siteHost
	 */
	public void onActivated(final SiteHost siteHost) {

	}

	/**
	 * Обработчик переключения от вкладки SiteItem (она перестает быть активной)
	 * 
	 * @param siteHost
	 */
	public void onDeactivated(final SiteHost siteHost) {

	}

	/**
	 * Обработчик добавления вкладки в SiteHost
	 * 
	 * @param siteHost
	 */
	public void onAttached(final SiteHost siteHost) {
		this.attached = true;
	}

	/**
	 * Обработчик удаления вкладки из SiteHost
	 * 
	 * @param siteHost
	 */
	public void onDetached(final SiteHost siteHost) {
		this.attached = false;
	}

	public boolean isAttached() {
		return attached;
	}

	public void closeRequest(final CloseCallback closeCallback) {
		// The default accepts the close at once by calling the callback synchronously; an override
		// can delay or withhold the call.
		closeCallback.closed();
	}

	/**
	 * Callback для передачи асинхронного результата о закрытии вкладки
	 */
	public interface CloseCallback {
		void closed();
	}

	public SiteItemUpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(SiteItemUpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	/**
	 * Обновить содержимое (только если updateMode=Custom)
	 * 
	 * @param siteHost
	 */
	public void update(SiteHost siteHost) {

	}
}
