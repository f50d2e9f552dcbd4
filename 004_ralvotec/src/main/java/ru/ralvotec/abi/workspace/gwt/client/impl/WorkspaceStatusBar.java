/*
 * Status bar split by one fill item: LEFT widgets are inserted just before the filler and RIGHT
 * widgets just after it. Left items therefore keep their add order. Right items end up in reverse
 * add order, with the newest nearest the filler. Overflow is switched off in both constructors, so
 * items never collapse into a menu.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

/**
 * Строка состояния страницы
 */
public class WorkspaceStatusBar extends ToolBar {
    /**
     * The filler marks the split point for every insert, so it must stay in the bar.
     */
    private final FillToolItem fillToolItem;

    public WorkspaceStatusBar() {
        this.fillToolItem = new FillToolItem();
        super.add(fillToolItem);
        setEnableOverflow(false);
    }

    public WorkspaceStatusBar(ToolBarAppearance appearance) {
        super(appearance);
        this.fillToolItem = new FillToolItem();
        super.add(fillToolItem);
        setEnableOverflow(false);
    }

    @Override
    public void add(Widget child) {
        add(child, Style.HorizontalAlignment.LEFT);
    }

    public void add(Widget child, Style.HorizontalAlignment alignment) {
        add(child, (BoxLayoutContainer.BoxLayoutData) null, alignment);
    }

    /**
     * super.clear removes the filler as well, so it is put back; otherwise getFillToolItemIndex
     * could no longer locate it.
     */
    @Override
    public void clear() {
        super.clear();
        super.add(fillToolItem);
    }

    /**
     * Example: with [A, fill, X], a RIGHT add of Y inserts at index 2, giving [A, fill, Y, X]. A
     * LEFT add of B then inserts at index 1, giving [A, B, fill, Y, X].
     */
    private void add(Widget child, BoxLayoutContainer.BoxLayoutData layout, Style.HorizontalAlignment align) {
        if (child != null && layout != null) {
            child.asWidget().setLayoutData(layout);
        }
        // Any alignment other than RIGHT, including CENTER or null, is placed on the left side.
        if (align == Style.HorizontalAlignment.RIGHT) {
            insert(child, getFillToolItemIndex() + 1);
        } else {
            insert(child, getFillToolItemIndex());
        }
    }

    private int getFillToolItemIndex() {
        return getWidgetIndex(fillToolItem);
    }

}
