/*
 * Serializable tree node whose children are nested PermissionTreeItem objects, so a whole tree
 * travels as its root. The constructor copies the given child list into the node's own list.
 * setItems stores the caller's list itself, and getItems returns the live list, so changes made
 * through either one show up in the node.
 */
package ru.ralvotec.abi.modules.security.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева защищаемых объектов системы с дочерними узлами.
 */
public class PermissionTreeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private boolean leaf;

	private String title;

	/**
	 * Starts empty, not null, so addItem and getItems work on a node built with the no-argument
	 * constructor.
	 */
	private List<PermissionTreeItem> items = new ArrayList<>();

	public PermissionTreeItem() {
	}

	public PermissionTreeItem(String id, boolean leaf, String title, List<PermissionTreeItem> items) {
		this.id = id;
		this.leaf = leaf;
		this.title = title;
		// A null children argument leaves the node with an empty list.
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<PermissionTreeItem> getItems() {
		return items;
	}

	public void setItems(List<PermissionTreeItem> items) {
		this.items = items;
	}

	public void addItem(PermissionTreeItem item) {
		items.add(item);
	}
}
