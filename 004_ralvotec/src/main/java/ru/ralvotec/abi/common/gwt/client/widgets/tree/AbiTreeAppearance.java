package ru.ralvotec.abi.common.gwt.client.widgets.tree;

import com.sencha.gxt.widget.core.client.tree.Tree;

/**
 * Оформление деревьев приложения; реализация выбирается темой (deferred binding).
 */
public interface AbiTreeAppearance extends Tree.TreeAppearance {
}
