package ru.ralvotec.abi.workspace.gwt.client.navigation;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.WorkspaceException;
import ru.ralvotec.abi.workspace.gwt.client.services.NavigationModelMergeInfo;

/**
 * Модель предназначена для построения сложных многоуровневых структур данных. Ее можно использовать для построения:
 * Основного меню Основного Toolbar-а Навигации (левая панель вида аккордеона с элементами дерева) Закладок
 * 
 * Основной элемент - NavigationItem. Все остальные элементы предназначены для построения структуры данных. NavigationItem
 * можно использовать одкновременно с разными контролами: дерево, меню, тулбар
 * 
 * 
 */
public class NavigationModel {
	/**
	 * The id is matched without regard to case, and only against the root node itself. The root's
	 * own id field stays null.
	 */
	public static final String ROOT_ID = "root";
	private final NavigationItem root = new NavigationItem();

	/**
	 * Получить корневые элементы
	 * 
	 * @return
	 */
	public NavigationItems getRoots() {
		return new NavigationItems(root.getChilds());
	}

	/**
	 * Добавить в конкретную позицию
	 * 
	 * @param parentId
	 * @param items
	 */
	public void addAll(final String parentId, final List<NavigationItem> items) {
		final NavigationItem parent = findById(parentId);
		if (parent == null) {
			throw new IllegalArgumentException("Parent id [" + parentId + "] not found in navigation tree");
		}
		parent.addChilds(items);
	}

	/**
	 * Добавить к корню
	 * 
	 * @param items
	 */
	public void addAll(final List<NavigationItem> items) {
		addAll(ROOT_ID, items);
	}

	/**
	 * Искать элемент по идентификатору
	 * 
	 * @param parentId
	 * @return
	 */
	public NavigationItem findById(final String parentId) {
		// The root is never among its own children, so it must be checked first.
		if (ROOT_ID.equalsIgnoreCase(parentId)) {
			return root;
		}
		return root.getChilds().findById(true, parentId);
	}

	/**
	 * Получить все структурные элементы
	 * 
	 * @return
	 */
	public List<NavigationItem> getAll() {
		return root.getAllChilds();
	}

	/**
	 * Добавить множество 
	 * 
	 * @param config
	 */
	public void contribute(final MappedContribution<String, NavigationItem> config) {
		final Map<String, List<NavigationItem>> contributions = config.getContributions();
		final Set<Map.Entry<String, List<NavigationItem>>> entries = new HashSet<Map.Entry<String, List<NavigationItem>>>(
				contributions.entrySet());
		int handled;
		// Repeats until a pass attaches nothing. This way a contribution may hang under items that
		// another contribution adds, whatever the map order.
		do {
			handled = 0;
			for (final Map.Entry<String, List<NavigationItem>> itemsEntrty : new HashSet<Map.Entry<String, List<NavigationItem>>>(
					entries)) {
				if (findById(itemsEntrty.getKey()) != null) {
					addAll(itemsEntrty.getKey(), itemsEntrty.getValue());
					entries.remove(itemsEntrty);
					handled++;
				}
			}
		} while (handled != 0);
		// Anything left over has a parent id that never appeared.
		if (!entries.isEmpty()) {
			Log.error("Create navigation from contribution error. There is unresolved references for items: "
					+ entries);
			throw new WorkspaceException(
					"Ошибка инициализации навигации. Некоторые элементы навигации содержат не разрешенные ссылки на родительские узлы");
		}
	}

	/**
	 * Поиск элемента по токену
	 * 
	 * @param token
	 * @return
	 */
	public NavigationItem findByToken(final Token token) {
		return root.getChilds().findByToken(token);
	}

	/**
	 * Получить путь до элемента
	 * 
	 * @param elem
	 * @return
	 */
	public List<NavigationItem> getPath(final NavigationItem elem) {
		Preconditions.checkNotNull(elem);

		final List<NavigationItem> result = new ArrayList<NavigationItem>();
		NavigationItem current = elem;
		// Stops at the root or at a detached node. The root is never in the path, and the elem is
		// the last entry.
		while ((current != root) && (current.getParent() != null)) {
			result.add(current);
			current = current.getParent();
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * Слить существущую NavigationModel с изменениями. Узлы сопоставляются по названию на том же уровне: существующие
	 * листья заменяются, узлы с вложенными элементами сливаются рекурсивно, отсутствующие добавляются.
	 * 
	 * @param changes
	 */
	public NavigationModelMergeInfo merge(final NavigationModel changes) {
		final NavigationModelMergeInfo mergeInfo = new NavigationModelMergeInfo();
		// The changes model's root children are read, and parts of that model are moved into this
		// one.
		merge(root, changes.findById("root"), mergeInfo);
		return mergeInfo;
	}

	/**
	 * Откатить изменения модели
	 * 
	 * @param mergeInfo
	 */
	public void revert(final NavigationModelMergeInfo mergeInfo) {
		List<NavigationItem> additions = mergeInfo.getAdditions();
		for (NavigationItem item : additions) {
			// Added items are removed first, so that the replacements below restore the original
			// leaves in their old slots.
			item.getParent().remove(item);
		}

		Set<Map.Entry<NavigationItem, NavigationItem>> replacements = mergeInfo.getReplcaments();
		for (Map.Entry<NavigationItem, NavigationItem> replacement : replacements) {
			// The key is the original node and the value is its replacement, so swapping them puts
			// the original back.
			replace(replacement.getValue(), replacement.getKey());
		}
	}

	public void visitTree(Consumer<NavigationItem> visitor) {
		// Despite its name, this is a FIFO queue, so the traversal is breadth-first.
		Queue<NavigationItem> stack = new LinkedList<NavigationItem>(getRoots());
		while (!stack.isEmpty()) {
			NavigationItem item = stack.poll();
			visitor.accept(item);
			stack.addAll(item.getChilds());
		}
	}

	private void merge(final NavigationItem original, final NavigationItem changes, NavigationModelMergeInfo mergeInfo) {
		final List<NavigationItem> toAdd = new LinkedList<NavigationItem>();
		for (final NavigationItem change : changes.getChilds()) {
			final NavigationItem existing = original.getChilds().findByTitle(false, change.getTitle());
			if (existing != null) {
				// A matching leaf is swapped out whole. A node with children is merged level by
				// level.
				if (existing.getChilds().isEmpty()) {
					replace(existing, change);
					mergeInfo.replace(existing, change);
				} else {
					merge(existing, change, mergeInfo);
				}
			} else {
				toAdd.add(change);
			}
		}
		for (NavigationItem item : toAdd) {
			// Detaches the item from the changes tree, because addChilds throws for an item that
			// already has a parent.
			item.setParent(null);
			mergeInfo.add(item);
		}
		original.addChilds(toAdd);
	}

	private void replace(final NavigationItem item, final NavigationItem replacement) {
		final NavigationItem parent = item.getParent();
		parent.replace(item, replacement);
	}
}
