/*
 * A list of navigation nodes with lookups that walk it and, through each node's copied child list,
 * its subtrees depth-first, returning the first match or null.
 */
package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavigationItems extends ArrayList<NavigationItem> {

	private static final long serialVersionUID = 1L;

	public NavigationItems() {
		super();
	}

	public NavigationItems(final List<NavigationItem> items) {
		super(items);
	}

	/**
	 * Pre-order search: an item is tested before its children, and with recursive false only this
	 * level is checked.
	 */
	public NavigationItem findByPredicate(final boolean recursive, final Predicate<NavigationItem> findPredicate) {
		NavigationItem findResult = null;
		for (final NavigationItem item : this) {
			final boolean apply = findPredicate.apply(item);
			findResult = apply ? item : null;
			if (apply) {
				break;
			}
			if (recursive) {
				findResult = item.getChilds().findByPredicate(recursive, findPredicate);
				if (findResult != null) {
					break;
				}
			}
		}
		return findResult;
	}

	/**
	 * Ишет пункт меню по токену. Если параметр item.isDisableCheckTokenParams, то проверка параметров не
	 * осуществляется.
	 * 
	 * @param token
	 * @return
	 */
	public NavigationItem findByToken(final Token token) {
		NavigationItem findResult = null;
		for (final NavigationItem item : this) {
			final Token itemToken = item.getToken();
			// A node without a token cannot match, but its children are still searched.
			boolean found = itemToken != null;
			found = found && itemToken.getModule().equals(token.getModule());
			found = found && itemToken.getView().equals(token.getView());
			// Every parameter of the item's token must be present in the searched token with an
			// equal value; extra parameters in the searched token are allowed. E.g. item {a=1}
			// matches {a=1, b=2} but not {b=2}.
			if (found && !item.isDisableCheckTokenParams()) {
				for (final Map.Entry<String, String> paramEntry : itemToken.getParams().entrySet()) {
					if (!token.getParams().containsKey(paramEntry.getKey())) {
						found = false;
						break;
					}
					final String tokenParam = token.getParams().get(paramEntry.getKey());
					if (!Objects.equal(paramEntry.getValue(), tokenParam)) {
						found = false;
						break;
					}
				}
			}
			if (found) {
				findResult = item;
				break;
			}
			// This search is always recursive, with no flag to limit it to one level.
			findResult = item.getChilds().findByToken(token);
			if (findResult != null) {
				break;
			}
		}
		return findResult;
	}

	/**
	 * Найти элемент по идентификатору
	 * 
	 * @param b
	 * @param parentId
	 * @return
	 */
	public NavigationItem findById(final boolean b, final String parentId) {
		return findByPredicate(b, item -> item.getId().equals(parentId));
	}

	/**
	 * Найти элемент по названию
	 * 
	 * @param b
	 * @param title
	 * @return
	 */
	public NavigationItem findByTitle(final boolean b, final String title) {
		// Reference equality lets a null title match items whose title is null.
		return findByPredicate(b, item -> (item.getTitle() == title)
				|| ((item.getTitle() != null) && (item.getTitle().equals(title))));
	}
}
