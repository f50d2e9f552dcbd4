/*
 * A node of a navigation tree shared by menus, toolbars, the left panel and site tabs. Each node
 * has an id, title, icon, tooltip, check state, order, permissions and an optional Token, plus a
 * link to its parent and a list of children. Tree edits go through addChilds, insertAfter,
 * replace, remove and setParent, which update child lists and parent links together; getChilds
 * hands out copies, so changing a returned list leaves the tree as it is. An unserialized map
 * holds arbitrary values by string key.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.google.common.base.Preconditions;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.shared.FastMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.Orderable;

/*
 * Элемент навигации.
 * 
 * Может иметь вложенные элементы навигации и предназначен для обеспечения всех нужных аспектов функционирования для
 * навигационных элементов различных UI контролов: меню, тулбары, навигация (левая панель), вкладки сайтов
 * 
 * Служит для описания различных структур NavigationModels, а также всех порожденных производных структур (менюю, тулбар,
 * правая панель)
 *  
 * 
 */
public class NavigationItem implements Serializable, Orderable {
	private static final long serialVersionUID = 1L;

	// произвольные данные элемента, не сериализуются
	private transient final FastMap<Object> data = new FastMap<Object>();
	private String id;
	private String title;
	private boolean checkable;
	private boolean checked;
	private ImageResource icon;
	private NavigationItem parent;
	private Token token;
	/**
	 * Compared by Orderable.COMPARATOR; defaults to 0.
	 */
	private int order;
	private boolean disableCheckTokenParams;
	private NavigationItems childs = new NavigationItems();
	private String tooltip;
	private boolean viewPermissionRequired = false;
	/**
	 * Starts as an empty immutable list.
	 */
	private List<String> permissions = Collections.emptyList();
	private boolean hideIfEmpty;

	/**
	 * The no-arg form leaves id and title null.
	 */
	public NavigationItem() {

	}

	public NavigationItem(final String id, final String title) {
		super();
		// id and title must be non-null, otherwise NullPointerException is thrown.
		Preconditions.checkNotNull(id);
		Preconditions.checkNotNull(title);
		this.id = id;
		this.title = title;
	}

	public NavigationItem(final String id, final String title, final NavigationItem parent,
			final NavigationItem... childs) {
		this(id, title);
		this.parent = parent;
		// A null varargs array gives an empty child list.
		this.childs = childs != null ? new NavigationItems(Arrays.asList(childs)) : new NavigationItems();
	}

	/**
	 * Установить родительский элемент
	 * 
	 * @param item
	 */
	public void setParent(final NavigationItem item) {
		// Returning early when the parent is unchanged avoids removing and re-adding the node in
		// the same list.
		if (parent == item) {
			return;
		}
		if (parent != null) {
			// Detaching first clears this.parent, which addChilds requires to be null before it
			// accepts the node.
			parent.remove(this);
		}
		if (item != null) {
			item.addChilds(this);
		}
		parent = item;
	}

	/**
	 * Получить уникальный идентификатор
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Получить название
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	public NavigationItem getParent() {
		return parent;
	}

	public NavigationItem addChilds(final NavigationItem... items) {
		return addChilds(Arrays.asList(items));
	}

	public NavigationItem addChilds(final List<NavigationItem> items) {
		childs.addAll(items);
		// Every item must arrive without a parent, otherwise IllegalStateException is thrown.
		for (final NavigationItem item : items) {
			if (item.getParent() != null) {
				throw new IllegalStateException("Child NavigationItem already assigned to parent item");
			}
			item.parent = this;
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T getData(final String key) {
		// Unchecked cast: the caller's expected type decides T, and a mismatch shows up as
		// ClassCastException where the value is used.
		return (T) data.get(key);
	}

	public void setData(final String key, final Object value) {
		data.put(key, value);
	}

	public NavigationItems getChilds() {
		// Returns a copy, so callers can iterate or change it without touching this node's
		// children.
		return new NavigationItems(childs);
	}

	/**
	 * Получить иконку для отображения
	 * 
	 * @return
	 */
	public ImageResource getIcon() {
		return icon;
	}

	public void setIcon(final ImageResource icon) {
		this.icon = icon;
	}

	/**
	 * Получить данные для создания Place
	 * 
	 * @return
	 */
	public Token getToken() {
		return token;
	}

	public void setToken(final Token token) {
		this.token = token;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(final String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * Вставить элемент после узла
	 * 
	 * @param item
	 * @param after
	 */
	public void insertAfter(final NavigationItem item, final NavigationItem after) {
		// If after is not a child, indexOf gives -1 and item is inserted at index 0.
		final int index = childs.indexOf(after);
		childs.add(index + 1, item);
		item.parent = this;
	}

	/**
	 * Заменить элемент
	 * 
	 * @param item
	 * @param replacement
	 */
	public void replace(final NavigationItem item, final NavigationItem replacement) {
		// If item is not a child, indexOf gives -1 and set throws IndexOutOfBoundsException.
		final int index = childs.indexOf(item);
		childs.set(index, replacement);
		replacement.parent = this;
	}

	/**
	 * Удалить элемент
	 * 
	 * @param item
	 */
	public void remove(final NavigationItem item) {
		// Since equals is not overridden, removal matches the node by identity.
		childs.remove(item);
		item.parent = null;
	}

	/**
	 * Получить все вложенные узлы
	 * 
	 * @return
	 */
	public List<NavigationItem> getAllChilds() {
		// Depth-first pre-order: each child is followed by all its descendants before the next
		// child, e.g. children A (with A1) and B give A, A1, B.
		final List<NavigationItem> result = new LinkedList<NavigationItem>();
		for (final NavigationItem navigationItem : getChilds()) {
			result.add(navigationItem);
			final List<NavigationItem> nestedItems = navigationItem.getAllChilds();
			result.addAll(nestedItems);
		}
		return result;
	}

	public boolean isViewPermissionRequired() {
		return viewPermissionRequired;
	}

	public void setViewPermissionRequired(boolean viewPermissionRequired) {
		this.viewPermissionRequired = viewPermissionRequired;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public boolean isHideIfEmpty() {
		return hideIfEmpty;
	}

	public void setHideIfEmty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		return "NavigationItem [id=" + id + ", title=" + title + "]";
	}

	/**
	 * Отключить проверку вложенных параметров при выборе элемента навигации для обработки event nav select событий.
	 * 
	 * @return
	 */
	public boolean isDisableCheckTokenParams() {
		return disableCheckTokenParams;
	}

	public void setDisableCheckTokenParams(boolean disableCheckTokenParams) {
		this.disableCheckTokenParams = disableCheckTokenParams;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
